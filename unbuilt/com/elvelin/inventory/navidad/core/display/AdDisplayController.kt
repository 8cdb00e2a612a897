/*
 * Picks a display strategy for an ad unit, pulls a ready ad from it, and passes adapter show
 * callbacks on to an optional lifecycle listener and the public show callback. Subclasses supply
 * adUnit and drive showing through retrieveAdUnitResult, invokeShow and fireAdNotReady. The
 * strategy is resolved again from the current config on each retrieval, so a config change is
 * picked up without rebuilding the controller. Most callbacks call ensureMainThread first. adShown
 * logs before that call, and adCompleted makes no such call. A null listener or callback is simply
 * skipped.
 */
package com.elvelin.inventory.navidad.core.display

import com.elvelin.inventory.api.AdCallbackParams
import com.elvelin.inventory.api.O7AdsShowCallback
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.errors.ShowCode
import com.elvelin.inventory.api.errors.SiriusError
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapterShowCallback
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.storage.AdUnitResult
import com.elvelin.inventory.navidad.core.storage.AdUnitResultStates
import com.elvelin.inventory.navidad.logging.LogMarkers
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.InventoryConfig
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import com.elvelin.inventory.navidad.o7.services.BugsnagReporting
import com.elvelin.sirius.api.AdInfo
import timber.log.Timber

abstract class AdDisplayController(
    private val adDisplayRegistry: AdDisplayRegistry,
    protected val adUnitResultProcessor: AdUnitResultProcessor,
    protected val taskExecutorService: TaskExecutorService,
    protected val appServices: AppServices,
) : AdAdapterShowCallback {
  private var adShowLifecycleListener: AdShowLifecycleListener? = null
  open var o7AdsShowCallback: O7AdsShowCallback? = null
  protected abstract val adUnit: AdUnits

  protected fun getAdDisplayStrategy(): AdDisplayStrategy? {
    // When the config has no entry for this unit, or reading it fails, BEST_RANK is passed
    // instead, so the registry always receives a config; the registry itself may still return
    // null.
    val config = readAdDisplayStrategyConfigFromConfig()
      ?: // default using the BEST_RANK strategy
      NavidAdConfig.DisplayStrategyConfig("BEST_RANK")
    return adDisplayRegistry.getAdDisplayStrategy(adUnit, config)
  }

  private fun readAdDisplayStrategyConfigFromConfig(): NavidAdConfig.DisplayStrategyConfig? {
    // look at the A11 Config and find the display strategy for the ad unit
    val a11Config = appServices.configService.a11Config.value as InventoryConfig?
    if (a11Config != null) {
      // Ad unit ids are matched ignoring case and the first match wins; any exception while
      // walking the legacy config is logged and treated as no entry.
      val adConfig = try {
        a11Config.legacyConfig.adUnits.firstOrNull {
          it.id.equals(
            adUnit.id,
            ignoreCase = true
          )
        }
      } catch (e: Exception) {
        Timber.e(e, "$adUnit DisplayController readAdDisplayStrategyFromConfig() - error parsing config")
        return null
      }
      return if (adConfig == null) {
        // No ad unit by that name found, ignore
        Timber.d("$adUnit DisplayController readAdDisplayStrategyFromConfig() - no display strategy")
        null
      } else {
        Timber.d("$adUnit DisplayController readAdDisplayStrategyFromConfig() - ${adConfig.displayStrategyConfig.id}")
        adConfig.displayStrategyConfig
      }
    }
    return null
  }

  fun getAdShowLifecycleListener(): AdShowLifecycleListener? {
    return adShowLifecycleListener
  }

  fun setAdShowLifecycleListener(adShowLifecycleListener: AdShowLifecycleListener?) {
    this.adShowLifecycleListener = adShowLifecycleListener
  }

  // Handle failure to show error case
  override fun adShowFailed(adAdapter: AdAdapter?, error: SiriusError) {
    // The listener is told only when an adapter with a provider id is present, while the show
    // callback is always invoked if set.
    taskExecutorService.ensureMainThread()
    logger().info(
      LogMarkers.getFor(adUnit),
      "Ad show failed: ${adAdapter?.adProviderId ?: "null"} [$error]"
    )
    adAdapter?.adProviderId?.let {
      adShowLifecycleListener?.onAdShowFailed(it)
    }
    o7AdsShowCallback?.onAdShowFailed(
      adAdapter?.adInfo,
      error,
      AdCallbackParams.from(adAdapter)
    )
  }

  // Report an AD_NOT_READY show failure
  protected fun fireAdNotReady() {
    Timber.d("fireAdNotReady")
    val adNotReady = SiriusError(ShowCode.AD_NOT_READY)
    // With a null adapter, as here, the lifecycle listener hears nothing and the show callback
    // gets null ad info.
    adShowFailed(null, adNotReady)
  }

  /**
   * The state is set and reported to the processor right after the task is handed to the
   * main-thread executor; whether the task has already run by then depends on that executor.
   */
  protected fun invokeShow(adUnitResult: AdUnitResult, task: Runnable, state: AdUnitResultStates) {
    taskExecutorService.executeTaskOnMainThread(task)
    adUnitResult.state = state
    adUnitResultProcessor.onUpdateAdUnitResult(adUnit, adUnitResult)
  }

  /**
   * Returns null when no strategy resolves or the strategy has no ad; callers passing fireEvent
   * false emit no retrieved telemetry.
   */
  protected fun retrieveAdUnitResult(fireEvent: Boolean): AdUnitResult? {
    // Get display strategy for this ad unit
    val strategy = getAdDisplayStrategy()
    if (strategy == null) {
      Timber.d("AdDisplayStrategy null - Exit")
      return null
    }

    val adResult = strategy.retrieveAd()
    // Exit if no ad is available
    if (adResult == null) {
      Timber.d("AdResult is null")
      Timber.d("showAd() - Exit")
      return null
    }
    if (fireEvent) {
      sendAdRetrievedEvent(adResult)
    }

    return adResult
  }

  protected fun sendAdRetrievedEvent(adResult: AdUnitResult) {
    // The strategy is resolved again only for its name, which is sent as cacheHit; without a
    // strategy no event is emitted.
    val strategy = getAdDisplayStrategy()
    if (strategy == null) {
      logger().warn("Display strategy null")
      return
    }

    with(adResult.adAdapter) {
      // Adapters without a request context emit no event.
      val adRequestContext = requestContext ?: return

      // With storedTimestamp 0, adLoadResolvedTimestamp 1000 and adRetrievedTimestamp 1500,
      // duration is 500; with storedTimestamp 800 it would be 700.
      val loadStartTimestamp = adRequestContext.storedTimestamp.takeIf { it > 0 }
        ?: adRequestContext.adLoadResolvedTimestamp
      val duration = adRequestContext.adRetrievedTimestamp - loadStartTimestamp

      appServices.lifecycleTelemetry.emit(
        adapterLifecycleEvent(
          eventType = "int-ad-retrieved",
          adapterData = this,
          duration = duration,
          cacheHit = strategy.name.id,
        ),
      )
    }
  }

  /**
   * ADAPTER CALLBACK METHODS
   * Implementation of [AdAdapterShowCallback]
   */
  override fun adClicked(adAdapter: AdAdapter) {
    taskExecutorService.ensureMainThread()
    logger().info(LogMarkers.getFor(adUnit), "Ad clicked: ${adAdapter.adProviderId}")
    o7AdsShowCallback?.let { callback ->
      callback.onAdClicked(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
      // Offline ads trigger onOfflineAdClicked in addition to onAdClicked, both on the same
      // callback.
      if (adAdapter.isOfflineAd) callback.onOfflineAdClicked(adUnit)
    }
  }

  override fun adShown(adAdapter: AdAdapter) {
    Timber.i("$adUnit DisplayController adShown(${adAdapter.adProviderId})")
    taskExecutorService.ensureMainThread()
    // show O7 callback
    o7AdsShowCallback?.apply {
      onAdShown(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
      // These Bugsnag entries sit inside apply, so they are recorded only when a show callback is
      // set; a missing revenuePartner is stored as the text "null".
      BugsnagReporting.addMetadataByAdType(
        "lastShownAdProviderFor",
        adAdapter.adNetworkName,
        adUnit.type,
      )
      BugsnagReporting.addMetadataByAdType(
        "lastShownAdBidderFor",
        adAdapter.callbackParameters["revenuePartner"] as String? ?: "null",
        adUnit.type,
      )
    }
  }

  override fun adDismissed(adAdapter: AdAdapter) {
    taskExecutorService.ensureMainThread()
    logger().info(LogMarkers.getFor(adUnit), "Ad dismissed: ${adAdapter.adProviderId}")
    adShowLifecycleListener?.onAdDismissed(adAdapter.adProviderId)
    o7AdsShowCallback?.onAdDismissed(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

  override fun adCompleted(adAdapter: AdAdapter) {
    // Completion is surfaced to the show callback as a reward, with no main-thread check and no
    // listener call.
    o7AdsShowCallback?.onAdRewarded(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

  protected fun onAdWillShow(adAdapter: AdAdapter) {
    taskExecutorService.ensureMainThread()
    logger().info(LogMarkers.getFor(adUnit), "Ad will show: ${adAdapter.adProviderId}")
    o7AdsShowCallback?.onAdWillShow(adAdapter.adInfo)
  }

  override fun onRevenue(adAdapter: AdAdapter, adInfo: AdInfo?) {
    taskExecutorService.ensureMainThread()
    logger().info(LogMarkers.getFor(adUnit), "Ad revenue: ${adAdapter.adProviderId}")
    // The listener gets revenue only when the adapter's own impression value is non-null, while
    // the show callback prefers the adInfo argument and falls back to the adapter's.
    adAdapter.adInfo.adImpressionValue?.value?.let{
      adShowLifecycleListener?.onAdRevenue(adAdapter.adProviderId, it)
    }
    o7AdsShowCallback?.onAdRevenue(adInfo ?: adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

  override fun onAdCollapsed(adAdapter: AdAdapter) {
    taskExecutorService.ensureMainThread()
    o7AdsShowCallback?.onAdCollapsed(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

  override fun onAdExpanded(adAdapter: AdAdapter) {
    taskExecutorService.ensureMainThread()
    o7AdsShowCallback?.onAdExpanded(adAdapter.adInfo, AdCallbackParams.from(adAdapter))
  }

}
