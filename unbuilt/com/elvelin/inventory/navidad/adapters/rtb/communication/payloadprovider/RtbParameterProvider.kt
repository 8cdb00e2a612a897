/*
 * Assembles the values that go into a real-time-bidding request: fixed constants, app and device
 * facts read through a Context, and privacy-dependent user fields. The user fields come from the
 * legislation, privacy and publisher-signal services taken from AppServices at construction. Most
 * getters query those services again on every read instead of caching, so each payload reflects
 * the current consent and signal state. One gate recurs: the fields tied to interest-based ads
 * (year of birth, gender, per-bidder consent and doNotTrack) need the placement to be flagged IBA
 * and the vendor info for the network to allow it.
 */
package com.elvelin.inventory.navidad.adapters.rtb.communication.payloadprovider

import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyManager
import android.webkit.WebSettings

import androidx.preference.PreferenceManager

import com.elvelin.felis.core.util.getStringSafe
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.api.core.CreativeApiVersion
import com.elvelin.inventory.api.o7.legislation.AgeGateState
import com.elvelin.inventory.api.o7.legislation.JurisdictionZones
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbRequestImpressionTypes
import com.elvelin.inventory.navidad.adapters.rtb.creative.CreativeSizesUtils
import com.elvelin.inventory.navidad.adapters.rtb.payloads.RtbBidderPayload
import com.elvelin.inventory.navidad.core.common.getUserCountryCodeBlocking
import com.elvelin.inventory.renderer.api.A11Renderer
import com.elvelin.sirius.api.UserConsent

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Open so subclasses can override protocols and impressionExtension; bidFloor is exposed as a
 * plain Java field and passed through unchanged.
 */
open class RtbParameterProvider(
    appServices: AppServices,
    private val adNetworkName: String,
    private val isIbaPlacement: Boolean,
    rtbImpressionExtension: Map<String, Any?>?,
    @JvmField val bidFloor: Double?,
    creativeApis: List<CreativeApi>?
) {
    //region Services
    private val legislationService = appServices.legislationService
    /**
     * The services are captured once here, but the getters below query them lazily, so their
     * answers can change between reads on the same instance.
     */
    private val persistenceService = appServices.persistenceService
    private val environmentInfo = appServices.appContextService.environmentInfo
    private val publisherProvidedSignalsContext = appServices.publisherProvidedSignalsContext
    private val privacyService = appServices.privacyService
    //endregion

    //region General
    val publisherName = "samplepub"
    val publisherDomain = "samplepub.example"
    val impId = "1"
    val devicePlatform = "android"
    val jS = 1
    val bannerPositionOnScreen = 1
    val videoPositionOnScreen = 7
    val maxExchangeTimeMillis = 1500
    val browserLanguage: String = Locale.getDefault().language
    /**
     * Generated once per instance, so every payload built from one provider shares this request
     * id, and a new provider gets a fresh one.
     */
    val requestId = UUID.randomUUID().toString()
    val libraryVersion = "3.2.0"
    val rendererVersion = A11Renderer.getVersion()
    val mimes = listOf("video/mp4")

    open val protocols = intArrayOf(
        CreativeApiVersion.PROTOCOL_VAST_1_0.id,
        CreativeApiVersion.PROTOCOL_VAST_1_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_2_0.id,
        CreativeApiVersion.PROTOCOL_VAST_2_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_3_0.id,
        CreativeApiVersion.PROTOCOL_VAST_3_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_4_0.id,
        CreativeApiVersion.PROTOCOL_VAST_4_0_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_4_1.id,
        CreativeApiVersion.PROTOCOL_VAST_4_1_WRAPPER.id,
        CreativeApiVersion.PROTOCOL_VAST_4_2.id,
        CreativeApiVersion.PROTOCOL_VAST_4_2_WRAPPER.id
    )

    /**
     * A null extension map from the constructor becomes an empty map, so readers never need a null
     * check.
     */
    open val impressionExtension: Map<String, Any?> = rtbImpressionExtension.orEmpty()
    //endregion

    //region Applications
    fun getPackageName(context: Context): String = context.packageName

    fun getApplicationName(context: Context): String {
        val applicationInfo = context.applicationInfo
        // A labelRes of 0 means no string resource is set, so the raw non-localized label is used
        // instead of resolving a resource.
        return if (applicationInfo.labelRes == 0) applicationInfo.nonLocalizedLabel.toString()
        else context.getString(applicationInfo.labelRes)
    }

    /**
     * Reverses the dot-separated package segments, so "com.example.app" becomes "app.example.com".
     */
    fun getApplicationDomain(context: Context) =
        getPackageName(context).split(".").reversed().joinToString(".")

    fun getAppVersionName(context: Context): String? {
        return try {
            val packageInfo: PackageInfo? = context.packageManager.getPackageInfo(context.packageName, 0)
            packageInfo?.versionName
        } catch (e: Throwable) {
            null
        }
    }

    fun getTagId(context: Context, adType: AdTypes): String {
        // With package "com.example.app" and INTERSTITIAL this yields
        // "com.example.app_interstitial_android".
        return "${getPackageName(context)}_${adType.name.lowercase()}_$devicePlatform"
    }
    //endregion

    //region Installed Apps
    val installedApps: List<String>
        get() = publisherProvidedSignalsContext.installedApps.value.orEmpty()

    val paidUserFlag: Int?
        // 1 for a paid user, 0 otherwise, null when unknown
        get() = publisherProvidedSignalsContext.isPaidUser.value?.let { if (it) 1 else 0 }
    //endregion

    //region Banners
    val bannerApis: Map<String, List<Int>>? = creativeApis
        ?.groupBy { it.networkId }
        ?.mapValues { (_, apis) -> apis.flatMap { it.bannerApi }.toSet().toList() }

    /**
     * The array is built fresh on each call from the three MRAID ids plus 7 when omEnabled, so
     * false gives three entries and true gives four.
     */
    fun getBannerApi(omEnabled: Boolean): IntArray =
        listOfNotNull(
            CreativeApiVersion.API_MRAID1.id,
            CreativeApiVersion.API_MRAID2.id,
            CreativeApiVersion.API_MRAID3.id,
            // API framework 7 is only sent when Open Measurement is enabled
            7.takeIf { omEnabled }
        ).toIntArray()
    //endregion

    //region Video
    val videoApis: Map<String, List<Int>>? = creativeApis
        ?.groupBy { it.networkId }
        ?.mapValues { (_, apis) -> apis.flatMap { it.videoApi }.toSet().toList() }

    /**
     * Builds the same list as getBannerApi, but as a separate copy, so editing one of the two does
     * not change the other.
     */
    fun getVideoApi(omEnabled: Boolean): IntArray =
        listOfNotNull(
            CreativeApiVersion.API_MRAID1.id,
            CreativeApiVersion.API_MRAID2.id,
            CreativeApiVersion.API_MRAID3.id,
            // API framework 7 is only sent when Open Measurement is enabled
            7.takeIf { omEnabled }
        ).toIntArray()

    /**
     * Width and height each call getFullScreenPxSize separately, so the size is computed twice
     * when both are read.
     */
    fun getFullScreenPxWidth(context: Context) =
        CreativeSizesUtils.getFullScreenPxSize(context).width

    fun getFullScreenPxHeight(context: Context) =
        CreativeSizesUtils.getFullScreenPxSize(context).height

    /**
     * Only REWARDED counts as rewarded. isFullScreen also counts INTERSTITIAL, and isSkippable
     * treats every type except REWARDED as skippable.
     */
    fun isRewarded(adType: AdTypes): Int =
        when (adType) {
            AdTypes.REWARDED -> 1
            else -> 0
        }

    fun isFullScreen(adType: AdTypes): Int =
        when (adType) {
            AdTypes.REWARDED, AdTypes.INTERSTITIAL -> 1
            else -> 0
        }

    fun isSkippable(adType: AdTypes) = adType != AdTypes.REWARDED
    //endregion

    //region Device
    fun getDeviceType(context: Context): Int =
        if ((context.resources.configuration.screenLayout and
                    Configuration.SCREENLAYOUT_SIZE_MASK) >= 3
        ) 5 else 4

    fun getDeviceConnectionType(context: Context): Int {
        // 0 - unknown, 2 - WiFi, 3 - cellular
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: Network? = cm.activeNetwork
        if (activeNetwork != null) {
            val caps: NetworkCapabilities? = cm.getNetworkCapabilities(activeNetwork)
            // Cellular is tested before WiFi, so a network that reports both transports is
            // classified as 3, and null capabilities yield 0.
            return if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) 3
            else if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) 2
            else 0
        }
        // No active network at all also maps to 0.
        return 0
    }

    fun getBrowserUserAgent(context: Context): String = WebSettings.getDefaultUserAgent(context)

    fun getPixelsPerLinerInch(context: Context) =
        CreativeSizesUtils.getPixelPerLinearInch(context)

    val deviceOS = "android"
    /**
     * These Build values are read when the instance is created and stay fixed for its lifetime,
     * unlike deviceDate, which is formatted anew on every read.
     */
    val deviceOSVersion: String = Build.VERSION.RELEASE
    val deviceHardwareVersion: String = Build.HARDWARE
    val deviceMake: String = Build.MANUFACTURER
    val deviceModel: String = Build.MODEL
    /**
     * Day and month carry no leading zeros and the default locale is used, so a single-digit day
     * or month is written as one digit.
     */
    val deviceDate: String
        get() = SimpleDateFormat("d.M.yyyy", Locale.getDefault()).format(Calendar.getInstance().time)
    //endregion

    //region Identifiers
    val isTrackingAuthorized: Boolean
        get() = environmentInfo.advertisingIdInfo?.isLimitAdTrackingEnabled != true

    /**
     * When AAID collection is not allowed this returns an empty string, not null; null appears
     * only when collection is allowed but no advertising id info is available.
     */
    val ifa: String?
        get() = if (legislationService.canCollectAAID) environmentInfo.advertisingIdInfo?.id else ""

    val uid: String?
        get() = publisherProvidedSignalsContext.userId.value
    //endregion

    //region User
    fun getMobileCountryCodeAndMobileNetworkCode(context: Context): String? {
        // networkOperator is expected to hold the three-digit country code followed by the network
        // code.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val networkOperator = tm.networkOperator
        // An empty operator string, for example with no SIM, yields null.
        return if (networkOperator.isNotEmpty()) {
            // Both parts are parsed as integers, so leading zeros are dropped: "310260" gives
            // "310-260" and "21401" gives "214-1".
            val mcc = Integer.parseInt(networkOperator.substring(0, 3))
            val mnc = Integer.parseInt(networkOperator.substring(3))
            "$mcc-$mnc"
        } else null
    }

    /**
     * A configured list wins even when it is empty; only a null list falls back to VIDEO for
     * REWARDED and BANNER for every other type.
     */
    fun getImpressionTypes(configuredImpressionTypes: List<RtbRequestImpressionTypes>?, adType: AdTypes) =
        configuredImpressionTypes ?: when (adType) {
            AdTypes.REWARDED -> listOf(RtbRequestImpressionTypes.VIDEO)
            else -> listOf(RtbRequestImpressionTypes.BANNER)
        }

    fun getConsentsForBidders(
        jurisdictionZone: JurisdictionZones,
        bidders: Map<String, RtbBidderPayload>
    ): Map<String, Int>? {
        // Null, rather than an empty map, signals that the current jurisdiction differs from the
        // requested zone.
        if (legislationService.jurisdiction != jurisdictionZone) return null

        // networkId -> 1 if interest-based ads are allowed, else 0
        return bidders.mapNotNull {
            val payload = it.value
            // Bidders without a networkId are dropped, and if two bidders share a networkId, the
            // later entry wins in toMap.
            payload.networkId?.let { networkId ->
                val vendorInfo = legislationService.getVendorInfo(networkId)
                // Uses the same gate as yearOfBirth and gender: 1 only when this placement is IBA
                // and the vendor for that network allows it.
                networkId to if (isIbaPlacement && vendorInfo.isIbaAllowed) 1 else 0
            }
        }.toMap()
    }

    val yearOfBirth: Int?
        get() {
            val vendorInfo = legislationService.getVendorInfo(adNetworkName)
            return if (isIbaPlacement && vendorInfo.isIbaAllowed) {
                val buydataYearOfBirth = legislationService.getLegislationUserData(adNetworkName).yearOfBirth
                // A stored year of zero or below is treated as unknown and sent as null.
                if (buydataYearOfBirth != null && buydataYearOfBirth > 0) {
                    buydataYearOfBirth
                } else null
            } else null
        }

    val gender: String?
        get() {
            val vendorInfo = legislationService.getVendorInfo(adNetworkName)
            return if (isIbaPlacement && vendorInfo.isIbaAllowed) {
                // The value is uppercased, so a stored "f" goes out as "F"; the result is null
                // when the gate fails or no gender is stored.
                legislationService.getLegislationUserData(adNetworkName).gender?.uppercase()
            } else null
        }

    val userCountry: String
        get() = getUserCountryCodeBlocking(persistenceService)
    //endregion

    //region Compliance

    //region AGE GATE
    val isAgeGatePassed: Boolean
        get() = legislationService.ageGateState == AgeGateState.PASSED
    //endregion

    //region US/CCPA
    val doNotSell: Boolean?
        get() {
            return privacyService.doNotSell.value
        }

    fun getCcpaIabUsPrivacyString(context: Context): String? {
        // The stored US privacy string is read only once do-not-sell has a known value, and even
        // then the preference may be absent and return null.
        return if (privacyService.doNotSell.value == null) {
            null
        } else {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.getStringSafe("IABUSPrivacy_String", null)
        }
    }
    //endregion

    //region IAB TCF
    fun getGdprIabTcfConsentString(context: Context): String? {
        val userConsent: UserConsent? = privacyService.userConsent.value

        // The TCF string is read only when the current consent is under the GDPR jurisdiction;
        // having no consent at all also yields null.
        return if (userConsent?.jurisdiction == UserConsent.Jurisdiction.GDPR) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            preferences.getStringSafe("IABTCF_TCString", null)
        } else null
    }
    //endregion

    //region DataPrivacy
    val isChildDirected: Boolean?
        get() = privacyService.isChildDirected

    val jurisdictionZone: JurisdictionZones
        get() = legislationService.jurisdiction

    val doNotTrack: Int
        get() {
            val vendorInfo = legislationService.getVendorInfo(adNetworkName)
            // Yields 0 only when the placement is IBA and the vendor allows it, otherwise 1;
            // limitAdTracking returns this same value, so the two never differ.
            return if (!isIbaPlacement
                || !vendorInfo.isIbaAllowed
            ) 1 else 0
        }

    val limitAdTracking: Int
        get() = doNotTrack
    //endregion

    //endregion
}
