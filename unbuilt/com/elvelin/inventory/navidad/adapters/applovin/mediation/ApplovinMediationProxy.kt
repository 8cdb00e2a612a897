/*
 * Configures and drives the AppLovin MAX SDK: it initializes the SDK once per SDK key, builds and
 * starts loads for banner, interstitial and rewarded ads, and turns impression data into revenue
 * records. Each load copies request-specific values from a RequestContext onto the ad object:
 * third-party ad response entries and publisher "applovin" parameters as local extras, and a score
 * taken from the tail mediation score or the block floor price. Interstitial and rewarded loads
 * record their zone IDs in a shared set, which is pushed into SDK settings for non-caching
 * placements. Rewarded loads wait on a per-zone deferred that stays open while an ad from that
 * zone is on screen, so a new load for a zone does not start until the shown ad is hidden or fails
 * to display.
 */
package com.elvelin.inventory.navidad.adapters.applovin.mediation

import android.app.Activity
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxAdViewConfiguration
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.applovin.sdk.AppLovinSdkUtils
import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.api.a11.A11BannerAdSize
import com.elvelin.inventory.navidad.adapters.applovin.ApplovinInit
import com.elvelin.inventory.navidad.adapters.applovin.placements.ApplovinPlacementData
import com.elvelin.inventory.navidad.adapters.applovin.tool.AppLovinMaxDebugValues
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.logging.logger
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import timber.log.Timber

// Wraps all calls to the AppLovin SDK.
// Exceptions thrown by the AppLovin SDK are not caught here and propagate to the caller.
internal object ApplovinMediationProxy {
	const val MULTIPLY_TO_ECPM = 1000
	private const val APPLOVIN_NAMESPACE = "applovin"
	/**
	 * Fixed-point pattern with ten digits after the decimal point, used by
	 * mapImpressionToRevenueData; a revenue of 0.0025 becomes "0.0025000000".
	 */
	private const val numberFormat = "%.10f"

	/**
	 * SDK keys whose initialization callback has fired; initializeMediation checks this set to
	 * skip a second init. It is a plain HashSet with no locking in this object.
	 */
	internal val initializedSdkKeys = hashSetOf<String>()
	/**
	 * Zone IDs from every interstitial and rewarded load. All access synchronizes on the set
	 * itself, both when adding and when joining it into the settings string.
	 */
	private val existingZoneIds = mutableSetOf<String>()
	/**
	 * Holds one deferred per zone, from a rewarded ad's display until it is hidden or fails to
	 * display; loadRewarded awaits the entry for its zone.
	 */
	private val zoneShowDeferreds = ConcurrentHashMap<String, CompletableDeferred<Unit>>()
	/**
	 * Replaced with a fresh deferred at the start of each first-time initialization and completed
	 * in the SDK callback, so other code can await the end of init.
	 */
	var waitForInitToFinish: CompletableDeferred<Unit>? = null

	/**
	 * Writes the whole known zone set as one comma-and-space separated value, e.g. "z1, z2". Each
	 * call replaces the earlier value with the current set.
	 */
	private fun addZoneIdsToSettings(sdk: AppLovinSdk) {
		synchronized(existingZoneIds) {
			val zoneIdsString = existingZoneIds.joinToString(", ")
			sdk.settings.setExtraParameter("disable_b2b_ad_unit_ids", zoneIdsString)
		}
	}

	/**
	 * Reads the map stored under the "applovin" key of the request's custom parameters and passes
	 * each entry to the given setter. Returns with nothing set if the context is null or that
	 * value is not a map.
	 */
	fun applyPublisherApplovinParameters(
		requestContext: RequestContext?,
		format: String,
		setLocalExtraParameter: (key: String, value: Any?) -> Unit,
	) {
		val parameters = requestContext?.customParameters?.get(APPLOVIN_NAMESPACE) as? Map<*, *> ?: return
		// Entries with a null key are skipped; values, including null, are passed through
		// unchanged.
		parameters.forEach { (key, value) ->
			key?.toString()?.let { stringKey ->
				logger().debug("ApplovinMediation: $format publisher custom param: $stringKey is $value")
				setLocalExtraParameter(stringKey, value)
			}
		}
	}

	/**
	 * Suspends until the SDK reports initialization, then resumes with Success; an already
	 * initialized key resumes at once. Verbose logging and creative debugger settings are applied
	 * on every call, before that check.
	 */
	suspend fun initializeMediation(data: ApplovinData.Init): ApplovinData = suspendCancellableCoroutine { continuation ->
		(AppLovinSdk.getInstance(data.activity).settings).setVerboseLogging(data.isDevMode || AppLovinMaxDebugValues.verboseLogging)
		(AppLovinSdk.getInstance(data.activity).settings).setCreativeDebuggerEnabled(AppLovinMaxDebugValues.creativeDebuggerEnabled)
		if (initializedSdkKeys.contains(data.sdkKey)) {
			logger().debug("ApplovinMediation: Skipping Applovin max sdk initialization - already initialized")
			// The isActive checks keep a cancelled coroutine from being resumed.
			if (continuation.isActive) {
				continuation.resume(ApplovinData.Success)
			}
		} else {
			// The deferred's parent is a new standalone Job, so it is not tied to the caller's
			// coroutine scope.
			waitForInitToFinish = CompletableDeferred(Job())
			logger().debug("ApplovinMediation: Initializing Applovin max sdk with sdkKey: ${data.sdkKey}")
			AppLovinSdk.getInstance(data.activity).apply {
				AppLovinSdkInitializationConfiguration
					.builder(data.sdkKey)
					.apply {
						setMediationProvider("max")
						// test device ids are only set when test ads are requested
						setTestDeviceAdvertisingIds(
							if (data.testAds || AppLovinMaxDebugValues.testAds) {
								// If logGaid fails, getOrNull yields null and listOfNotNull drops
								// it, leaving an empty test device list.
								listOfNotNull(
									ApplovinInit.logGaid(data.activity).also { result ->
										result.exceptionOrNull()?.let {
											Timber.client("applovin").d(it, "Could not get GAID")
										} ?: run {
											Timber.client("applovin").d("Got GAID: ${result.getOrNull()}")
										}
									}.getOrNull()
								)
							} else {
								emptyList()
							}
						)
					}.build()
					.also { config ->
						this.initialize(
							config,
							object : AppLovinSdk.SdkInitializationListener {
								override fun onSdkInitialized(configuration: AppLovinSdkConfiguration) {
									// The key is recorded only here, so the skip branch above
									// applies only after this callback has run.
									initializedSdkKeys.add(data.sdkKey)
									waitForInitToFinish?.complete(Unit)
									if (continuation.isActive) {
										continuation.resume(ApplovinData.Success)
									}
								}
							},
						)
					}
			}
		}
	}

	/**
	 * Returns null when there is no ad object; otherwise it returns the SDK's ready flag.
	 */
	fun isAdReady(rewarded: MaxRewardedAd?) = rewarded?.isReady

	fun isAdReady(interstitial: MaxInterstitialAd?) = interstitial?.isReady

	/**
	 * Builds a MaxAdView for the zone, sizes it, attaches listeners and extras, stops auto refresh
	 * and starts one load. The returned view is not added to any layout here.
	 */
	fun loadBanner(
		activity: Activity,
		requestContext: RequestContext?,
		placement: ApplovinPlacementData,
		bannerSize: A11BannerAdSize,
		listener: MaxAdViewAdListener,
		revenue: (MaxAd) -> Unit,
	): MaxAdView {
		val zoneId = placement.zoneId
		// For inline adaptive banners, a missing width or maximum height is passed to the builder
		// as -1.
		val config = when (bannerSize) {
			is A11BannerAdSize.AnchoredAdaptive -> MaxAdViewConfiguration.builder()
				.setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED).build()
			is A11BannerAdSize.InlineAdaptive -> MaxAdViewConfiguration.builder()
				.setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.INLINE)
				.setAdaptiveWidth(bannerSize.widthDp ?: -1)
				.setInlineMaximumHeight(bannerSize.maxHeightDp ?: -1).build()
			A11BannerAdSize.Standard -> MaxAdViewConfiguration.builder().setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.NONE).build()
		}
		val adView = MaxAdView(zoneId, config)
		// Height in dp: standard is a fixed 50. Anchored uses the adaptive banner height for this
		// activity, falling back to the banner format's own height. Inline does the same but caps
		// it at maxHeightDp, e.g. adaptive 90 with a max of 60 gives 60; with no max there is no
		// cap.
		val height = when (bannerSize) {
			A11BannerAdSize.Standard -> 50
			is A11BannerAdSize.AnchoredAdaptive -> MaxAdFormat.BANNER.getAdaptiveSize(activity)?.height ?: MaxAdFormat.BANNER.size.height
			is A11BannerAdSize.InlineAdaptive -> {
				(MaxAdFormat.BANNER.getAdaptiveSize(activity)?.height ?: MaxAdFormat.BANNER.size.height)
					.coerceAtMost(bannerSize.maxHeightDp ?: Int.MAX_VALUE)
			}
		}
		// Only the height is converted to pixels; the width is MATCH_PARENT.
		val heightPx = AppLovinSdkUtils.dpToPx(activity, height)
		adView.layoutParams = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			heightPx,
		)
		adView.setListener(listener)
		adView.setRevenueListener { revenue(it) }
		// Only banners set disable_precache. Interstitial and rewarded loads handle non-caching
		// placements by pushing zone IDs into settings instead.
		if (!placement.caching) {
			adView.setExtraParameter("disable_precache", "true")
		}
		if (!placement.isAutoRetryEnabled) {
			adView.setExtraParameter("disable_auto_retries", "true")
		}
		adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true")
		// set local parameters
		requestContext?.rtbContext?.thirdPartyAdResponse?.forEach { (key, value) ->
			logger().debug("ApplovinMediation: Banner additional data: $key is $value")
			adView.setLocalExtraParameter(key, value)
		}
		applyPublisherApplovinParameters(requestContext, "Banner") { k, v ->
			adView.setLocalExtraParameter(k, v)
		}
		// The tail mediation score is multiplied by the adjustment factor, which is 1.0 when
		// absent or not a Double; e.g. 2.0 × 0.8 gives 1.6. Without a tail score the block floor
		// price is used. With neither, no score parameter is set.
		val tailMediationScore = if (requestContext?.nonZeroTailMediationScore != null) {
			// apply adjustment factor
			(requestContext.nonZeroTailMediationScore as Double) * (requestContext.tailMediationAdjustmentFactor as? Double ?: 1.0)
		} else {
			requestContext?.blockFloorPrice
		}
		tailMediationScore?.let { newScore ->
			logger().debug("ApplovinMediation: Adjusted score: $newScore")
			// The score is sent as its toString text, e.g. "1.6".
			adView.setExtraParameter("jC7Fp", newScore.toString())
		}
		adView.stopAutoRefresh()
		adView.loadAd()
		return adView
	}

	/**
	 * Creates a new MaxInterstitialAd on each call and starts its load. The zone is recorded
	 * before the settings update, so the pushed list includes it.
	 */
	fun loadInterstitial(
		activity: Activity,
		requestContext: RequestContext?,
		placement: ApplovinPlacementData,
		listener: MaxAdListener,
	): MaxInterstitialAd {
		synchronized(existingZoneIds) {
			existingZoneIds.add(placement.zoneId)
		}
		// Only non-caching placements push the list, but the list holds zones from all loads,
		// caching ones included.
		if (!placement.caching) {
			val sdk = AppLovinSdk.getInstance(activity.applicationContext)
			addZoneIdsToSettings(sdk)
		}
		return MaxInterstitialAd(placement.zoneId).apply {
			setListener(listener)
			if (!placement.isAutoRetryEnabled) {
				setExtraParameter("disable_auto_retries", "true")
			}
			// set local parameters
			requestContext?.rtbContext?.thirdPartyAdResponse?.forEach { (key, value) ->
				logger().debug("ApplovinMediation: Interstitial additional data: $key is $value")
				setLocalExtraParameter(key, value)
			}
			applyPublisherApplovinParameters(requestContext, "Interstitial") { k, v ->
				setLocalExtraParameter(k, v)
			}
			// Same score rule as in loadBanner: the adjusted tail mediation score, else the block
			// floor price.
			val tailMediationScore = if (requestContext?.nonZeroTailMediationScore != null) {
				// apply adjustment factor
				(requestContext.nonZeroTailMediationScore as Double) * (requestContext.tailMediationAdjustmentFactor as? Double ?: 1.0)
			} else {
				requestContext?.blockFloorPrice
			}
			tailMediationScore?.let { newScore ->
				logger().debug("ApplovinMediation: Adjusted score: $newScore")
				setExtraParameter("jC7Fp", newScore.toString())
			}
			loadAd()
		}
	}

	/**
	 * Wraps the caller's rewarded listener and forwards each callback unchanged. Display, hide and
	 * display-failure callbacks also update this zone's entry in the shared deferred map.
	 */
	private class ShowTrackingRewardedListener(
		private val delegate: MaxRewardedAdListener,
		private val zoneId: String,
		private val deferreds: ConcurrentHashMap<String, CompletableDeferred<Unit>>,
	) : MaxRewardedAdListener {
		override fun onAdLoaded(ad: MaxAd) {
			delegate.onAdLoaded(ad)
		}

		override fun onAdDisplayed(ad: MaxAd) {
			// Marks the zone as showing. Any existing entry is replaced without being completed.
			deferreds[zoneId] = CompletableDeferred()
			delegate.onAdDisplayed(ad)
		}

		override fun onAdHidden(ad: MaxAd) {
			// Removing and then completing wakes any loadRewarded waiting on this zone. If no
			// display was recorded, remove returns null and nothing is completed.
			deferreds.remove(zoneId)?.complete(Unit)
			delegate.onAdHidden(ad)
		}

		override fun onAdClicked(ad: MaxAd) {
			delegate.onAdClicked(ad)
		}

		override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
			delegate.onAdLoadFailed(adUnitId, error)
		}

		override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
			deferreds.remove(zoneId)?.complete(Unit)
			delegate.onAdDisplayFailed(ad, error)
		}

		override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
			delegate.onUserRewarded(ad, reward)
		}
	}

	/**
	 * Suspends while a rewarded ad from this zone is showing. It then records the zone and
	 * configures the object returned by MaxRewardedAd.getInstance for it.
	 */
	suspend fun loadRewarded(
		activity: Activity,
		requestContext: RequestContext?,
		placement: ApplovinPlacementData,
		listener: MaxRewardedAdListener,
	): MaxRewardedAd {
		// Waits only if an entry exists at this moment; a display that starts after this check is
		// not waited for.
		zoneShowDeferreds[placement.zoneId]?.await()
		synchronized(existingZoneIds) {
			existingZoneIds.add(placement.zoneId)
		}
		if (!placement.caching) {
			val sdk = AppLovinSdk.getInstance(activity.applicationContext)
			addZoneIdsToSettings(sdk)
		}
		return MaxRewardedAd.getInstance(placement.zoneId).apply {
			// Installs the tracking wrapper so displays of this ad update zoneShowDeferreds.
			setListener(ShowTrackingRewardedListener(listener, placement.zoneId, zoneShowDeferreds))
			if (!placement.isAutoRetryEnabled) {
				setExtraParameter("disable_auto_retries", "true")
			}
			// set local parameters
			requestContext?.rtbContext?.thirdPartyAdResponse?.forEach { (key, value) ->
				logger().debug("ApplovinMediation: Rewarded additional data: $key is $value")
				setLocalExtraParameter(key, value)
			}
			applyPublisherApplovinParameters(requestContext, "Rewarded") { k, v ->
				setLocalExtraParameter(k, v)
			}
			val tailMediationScore = if (requestContext?.nonZeroTailMediationScore != null) {
				// apply adjustment factor
				(requestContext.nonZeroTailMediationScore as Double) * (requestContext.tailMediationAdjustmentFactor as? Double ?: 1.0)
			} else {
				requestContext?.blockFloorPrice
			}
			tailMediationScore?.let { newScore ->
				logger().debug("ApplovinMediation: Adjusted score: $newScore")
				setExtraParameter("jC7Fp", newScore.toString())
			}
			loadAd()
		}
	}

	/**
	 * With a null ad, every field except the event name is null. Revenue is formatted fixed-point
	 * with ten decimals in the US locale, e.g. 0.00123 becomes "0.0012300000". A formatting
	 * exception gives a null revenue instead of propagating.
	 */
	fun mapImpressionToRevenueData(data: MaxAd?): RequestContext.RevenueData =
		RequestContext.RevenueData(
			event = AdInfoEventData.Type.IMPRESSION_EVENT.systemName,
			revenue = data?.let { mad ->
				runCatching {
					// format with Locale.US so the decimal separator is a dot
					String.format(Locale.US, numberFormat, mad.revenue).replace(",", ".")
				}
			}?.getOrNull(),
			precision = data?.revenuePrecision,
			rawNetwork = data?.networkName,
		)

	/**
	 * Returns null when there is no ad; otherwise it calls the SDK's showAd.
	 */
	fun showAd(rewarded: MaxRewardedAd?) = rewarded?.showAd()

	fun showAd(interstitial: MaxInterstitialAd?) = interstitial?.showAd()
}
