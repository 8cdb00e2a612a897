/*
 * Supplies app, build, device and locale details to the rest of the library, mostly computed once
 * on first access and then cached. Platform, app language, country and system locale sit in
 * MutableLazy holders that can be invalidated and recomputed on a later read. On construction the
 * class refreshes the advertising ID and registers as a lifecycle observer. After a pause, the
 * next resume refreshes the advertising ID and every locale-derived value. The app token and the
 * first-launch flag persist in the injected SharedPreferences.
 */
package com.elvelin.felis.core.info

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.content.res.Resources
import androidx.core.content.edit
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.applicationstate.ApplicationState
import com.elvelin.felis.core.di.annotation.AppPreferences
import com.elvelin.felis.core.di.annotation.StorageCoroutineDispatcher
import com.elvelin.felis.core.logger.LogMarker
import com.elvelin.felis.core.util.MutableLazy
import com.elvelin.felis.core.util.SignatureUtil
import com.elvelin.felis.core.util.getBooleanSafe
import com.elvelin.felis.core.util.getPackageInfoCompat
import com.elvelin.felis.core.util.getStringSafe
import com.elvelin.inventory.navidad.R
import dagger.Lazy
import java.io.File
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

internal class EnvironmentInfoImpl @Inject constructor(
    applicationState: ApplicationState,
    private val context: Context,
    private val advertisingIdInfoManager: AdvertisingIdInfoManager,
    @AppPreferences private val prefs: Lazy<SharedPreferences>,
    override val deviceInfo: DeviceInfo,
    @StorageCoroutineDispatcher private val storageDispatcher: CoroutineDispatcher,
) : EnvironmentInfoInternal, DefaultLifecycleObserver {

    override val startupTime = System.currentTimeMillis()

    private var platformSuffix: String? = null

    /**
     * An empty rest id gives "android", otherwise "android-<id>", and any suffix is appended with
     * no separator, so id "x1" with suffix "-beta" gives "android-x1-beta"; setPlatformSuffix
     * invalidates this so the next read rebuilds it.
     */
    private val _platform = MutableLazy {
        val restId = context.getString(R.string.felis_config_rest_id).let {
            if (it.isEmpty()) "android" else "android-$it"
        }

        platformSuffix?.let { restId + it } ?: restId
    }
    override val platform by _platform

    override val appId: String by lazy {
        context.packageName
    }

    override val backendAppId: String by lazy {
        context.getString(R.string.felis_backend_app_id_override).ifEmpty { appId }
    }

    /**
     * Uses getInstallSourceInfo from API 30 and the older call below it; any exception, null or
     * empty name becomes "unknown".
     */
    override val appInstallerPackageName: String by lazy {
        val installerPackageName = try {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(appId).installingPackageName
            } else {
                context.packageManager.getInstallerPackageName(appId)
            }
        } catch (e: Throwable) {
            null
        }

        installerPackageName?.ifEmpty { "unknown" } ?: "unknown"
    }

    /**
     * The first read with no stored token creates a random UUID and saves it, so the same token is
     * returned until the preferences are cleared.
     */
    override val appToken: String by lazy {
        prefs.get().getStringSafe(PREFS_KEY_APP_TOKEN, null) ?: run {
            val newAppToken = UUID.randomUUID().toString()
            prefs.get().edit {
                putString(PREFS_KEY_APP_TOKEN, newAppToken)
            }
            newAppToken
        }
    }

    /**
     * If the package info cannot be read, the error is logged and the version code falls back to
     * 1.
     */
    override val appVersionCode: Long by lazy {
        try {
            context.packageManager.getPackageInfoCompat(context.packageName).let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    it.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    it.versionCode.toLong()
                }
            }
        } catch (e: Exception) {
            logger().error(LogMarker.environmentInfo, "Error while retrieving version code", e)
            1L
        }
    }

    /**
     * With PUBLICATION mode, threads racing on the first read may each run the block, but only the
     * first result is kept; any failure yields an empty string.
     */
    override val appVersionName: String by lazy(LazyThreadSafetyMode.PUBLICATION) {
        try {
            context.packageManager.getPackageInfoCompat(context.packageName).versionName.orEmpty()
        } catch (e: Throwable) {
            logger().error(LogMarker.environmentInfo, "Couldn't retrieve app version", e)
            ""
        }
    }

    override val appBuildType: AppBuildType by lazy {
        val currentBuildTypeString = context.getString(R.string.felis_app_build_type)
        // The resource value is uppercased before lookup, so "release" maps to RELEASE; a value
        // matching no constant makes valueOf throw.
        AppBuildType.valueOf(currentBuildTypeString.uppercase())
    }

    override val appBuildFlavor: String? by lazy {
        val currentFlavorString = context.getString(R.string.felis_app_build_flavor)
        currentFlavorString.ifEmpty { null }
    }

    /**
     * Produces "<compact name>/<version> (<backend id>; <platform>; 3.2.0) (gzip)"; it is built
     * once, so a platform suffix set after the first read is not reflected here.
     */
    override val userAgentName: String by lazy {
        "${getAppNameCompact()}/$appVersionName ($backendAppId; $platform; ${getLibraryVersion()}) (gzip)"
    }

    private val _appLanguage = MutableLazy {
        context.getString(R.string.o7feliscore_app_language)
    }
    override val appLanguage by _appLanguage

    private val _countryCode = MutableLazy {
        // Reading systemLocale here is fine despite its later declaration because this block runs
        // only on first access, after construction. An empty country becomes "ZZ".
        systemLocale.value.country.ifEmpty { UNKNOWN_COUNTRY_CODE }
    }
    override val countryCode by _countryCode

    /**
     * Takes the first locale of the system configuration rather than this context's; an empty list
     * logs a warning and falls back to Locale.getDefault().
     */
    private val systemLocale = MutableLazy {
        ConfigurationCompat.getLocales(Resources.getSystem().configuration).let {
            if (it.isEmpty) {
                logger().warn(LogMarker.environmentInfo, "ConfigurationCompat returned empty locales")
                Locale.getDefault()
            } else {
                checkNotNull(it[0]) { "Empty locale" }
            }
        }
    }

    /**
     * Stays null until isFirstLaunch() first reads the preference, then caches that answer for
     * this instance.
     */
    private var isFirstLaunch: Boolean? = null
    private var appPaused = false

    override val internalStoragePath by lazy {
        File(context.filesDir, ".elvelin").apply { mkdirs() }.absolutePath
    }

    /**
     * Runs after the property initializers above; adding the observer is what makes onPause and
     * onResume fire.
     */
    init {
        advertisingIdInfoManager.refreshAdvertisingId()
        applicationState.lifecycle.addObserver(this)
    }

    /**
     * Each holder is only invalidated here, and its value is recomputed on the next read.
     */
    private fun refreshLocale() {
        systemLocale.invalidate()
        _appLanguage.invalidate()
        _countryCode.invalidate()
    }

    override fun addAdvertisingIdInfoListener(listener: EnvironmentInfo.AdvertisingIdInfoListener) {
        advertisingIdInfoManager.addAdvertisingIdInfoListener(listener)
    }

    override fun getAdvertisingIdInfo(): AdvertisingIdInfo {
        return advertisingIdInfoManager.getAdvertisingIdInfo()
    }

    override fun getAppNameCompact(): String {
        return context.getString(R.string.felis_app_name_compact)
    }

    override fun getAppSpecifiedOrientation(): AppSpecifiedOrientation {
        return if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppSpecifiedOrientation.LANDSCAPE
        } else {
            AppSpecifiedOrientation.PORTRAIT
        }
    }

    override fun getAppStoreGroup(): String {
        return context.getString(R.string.felis_app_store_group)
    }

    override fun getCertificateFingerprint(): String? {
        return SignatureUtil.getSignatures(context, context.packageName).firstOrNull()
    }

    override fun getPublisherId(): String {
        return context.getString(R.string.felis_app_publisher_id)
    }

    override fun getLibraryVersion(): String {
        return "3.2.0"
    }

    /**
     * The cached value is returned without switching threads. Otherwise the preference is read on
     * the storage dispatcher under the instance lock, and the cache is rechecked there so that
     * only one caller reads and writes it. The first call ever returns true and stores false, so
     * later calls and later launches return false.
     */
    override suspend fun isFirstLaunch(): Boolean {
        return isFirstLaunch ?: withContext(storageDispatcher) {
            synchronized(this@EnvironmentInfoImpl) {
                isFirstLaunch ?: run {
                    val prefs = prefs.get()
                    val isFirstLaunch = prefs.getBooleanSafe(PREFS_KEY_IS_FIRST_LAUNCH, true)

                    if (isFirstLaunch) {
                        prefs.edit { putBoolean(PREFS_KEY_IS_FIRST_LAUNCH, false) }
                    }

                    this@EnvironmentInfoImpl.isFirstLaunch = isFirstLaunch

                    isFirstLaunch
                }
            }
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        appPaused = true
    }

    override fun onResume(owner: LifecycleOwner) {
        // A resume with no pause before it, such as the first one after start, does nothing, since
        // init already refreshed the advertising ID.
        if (!appPaused) return
        appPaused = false

        advertisingIdInfoManager.refreshAdvertisingId()
        refreshLocale()
    }

    override suspend fun requireAdvertisingIdInfo(): AdvertisingIdInfo {
        return advertisingIdInfoManager.requireAdvertisingIdInfo()
    }

    /**
     * A null suffix removes it; invalidation makes the next platform read include the change.
     */
    override fun setPlatformSuffix(suffix: String?) {
        logger().debug("Set platform suffix: $suffix")
        platformSuffix = suffix
        _platform.invalidate()
    }

    companion object {
        /**
         * Used when the system locale has an empty country.
         */
        private const val UNKNOWN_COUNTRY_CODE = "ZZ"

        const val PREFS_KEY_APP_TOKEN = "EnvironmentInfo.appToken"
        private const val PREFS_KEY_IS_FIRST_LAUNCH = "EnvironmentInfo.isFirstLaunch"
    }
}
