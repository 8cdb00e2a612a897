/*
 * Runs the shared lifecycle of an ad selector and reports each stage as telemetry. A call to
 * startSelection stores the services, stops with NO_ADAPTERS when the adapter list is empty, and
 * otherwise emits a started event, delegates to the overridable startSelector and emits a finished
 * event carrying its result. The started event records a timestamp, and the finished event uses it
 * to report elapsed milliseconds. getActiveStopConditions checks stop conditions during a
 * selection and emits a stopped event through the stored services, so it reports only after
 * startSelection has stored them.
 */
package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.StopConditions
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.selection.conditions.StopCondition
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.logging.getLogMarker
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.util.concurrent.TimeUnit

abstract class BaseAdSelector(
    val taskExecutorService: TaskExecutorService,
    selectorTimeoutSecs: Int
) : AdSelector {
    /**
     * Converts the configured seconds once at construction, so a value of 30 becomes 30000.
     */
    override val selectorTimeoutMillis = TimeUnit.SECONDS.toMillis(selectorTimeoutSecs.toLong())
    var adStorageController: AdStorageController? = null
    protected var appServices: AppServices? = null
    /**
     * Zero means no selection has started; it is set only when the started event is sent.
     */
    protected var selectorStartedTimestamp = 0L

    private fun logStopCondition(selectionContext: SelectionContext, conditionName: StopConditions) {
        logger().info(
            selectionContext.selectorControllerContext.adUnit.type.getLogMarker(),
            "Stop condition: $conditionName"
        )
    }

    /**
     * Returns null while the timestamp is still zero. After a start at t=1000, a call at t=1250
     * returns 250.
     */
    protected fun millisSinceSelectorStarted(): Long? = if (selectorStartedTimestamp > 0) {
        System.currentTimeMillis() - selectorStartedTimestamp
    } else {
        null
    }

    override val adSelectorId: String
        get() = adSelectorType.systemName

    /**
     * The sequence is lazy, so the filter and the logging in onEach run only when partition
     * consumes it. Met conditions are ordered with fill first, in reverse order, then without
     * fill. For met conditions [A fill, B no fill, C fill] the result is [C, A, B], and C is named
     * in the stopped event.
     */
    override fun getActiveStopConditions(
        selectionContext: SelectionContext,
        stopConditions: List<StopCondition>
    ): List<StopCondition> =
        stopConditions.asSequence()
            .filter { it.isStopped(selectionContext) }
            .onEach { logStopCondition(selectionContext, it.name) }
            .partition { it.isStoppedWithFill }.let { (stopsWithFill, stopsWithoutFill) ->
                when {
                    // When nothing is met, no stopped event is sent. That also keeps first() in
                    // the event builder from running on an empty list.
                    stopsWithFill.isEmpty() && stopsWithoutFill.isEmpty() -> {
                        logger().debug("No stop condition met")
                        emptyList()
                    }

                    else -> (stopsWithFill.reversed() + stopsWithoutFill).also {
                        sendAdSelectorStoppedEvent(selectionContext, it)
                    }
                }
            }

    /**
     * Keeps only adapters that are RtbDataConsumerAdapter and have non-null creativeApis. For each
     * networkId, only the first entry is kept.
     */
    fun getBidderCreativeSupportApis(adAdapters: List<AdAdapter>): List<CreativeApi> =
        adAdapters.mapNotNull { (it as? RtbDataConsumerAdapter)?.creativeApis }
            .distinctBy { it.networkId }

    @Throws(InterruptedException::class)
    override fun startSelection(
        activity: Activity,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        adAdapters: List<AdAdapter>,
        stopConditions: List<StopCondition>,
        adSelectorProcessors: List<AdSelectorProcessor>?,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults? {

        // Stored before any early return, so sendAdSelectorStoppedEvent can reach telemetry while
        // the subclass runs its selection.
        this.appServices = appServices

        // Don't continue with the startSelectorFunction if there are no active networks.
        if (adAdapters.isEmpty()) {
            // On this path the start timestamp is not updated and startSelector is not called.
            // Only the start-failed event is emitted.
            sendAdSelectorStartFailedEvent(appServices, selectorControllerContext)
            return AdSelectorResults.NO_ADAPTERS
        }

        // Must run before startSelector, because it sets the timestamp that the finished event
        // uses to compute elapsed time.
        sendAdSelectorStartedEvent(appServices, selectorControllerContext)

        // Run the derived-class's `startSelector` implementation
        return startSelector(
            activity,
            adAdapters,
            stopConditions,
            adStorageController,
            appServices,
            selectorControllerContext
        ).also {

            // Send the adselector-finished event
            sendAdSelectorFinishedEvent(appServices, selectorControllerContext, it)
        }
    }

    /**
     * The default yields null. The finished event then reports a null reason, and the log shows a
     * null name.
     */
    @Throws(InterruptedException::class)
    open fun startSelector(
        activity: Activity,
        adAdapters: List<AdAdapter>,
        stopConditions: List<StopCondition>,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults? = null

    private fun sendAdSelectorFinishedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext,
        response: AdSelectorResults?
    ) {
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                title = "int-selector-finished",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                adSelectorName = adSelectorId,
                msSinceStarted = millisSinceSelectorStarted(),
                reason = response?.reason
            )
        )
        logger().debug("startSelection(AdSelectorResults - ${response?.name}) - Exit")
    }

    private fun sendAdSelectorStartFailedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                title = "int-selector-start-failed",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                adSelectorName = adSelectorId,
                failureReason = AdSelectorResults.NO_ADAPTERS.reason
            )
        )
        logger().debug("startSelection(AdSelectorResults - NO_ADAPTERS) - Exit")
    }

    private fun sendAdSelectorStartedEvent(
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ) {
        // Set before emitting, so later elapsed-time reads for this selection measure from this
        // point.
        selectorStartedTimestamp = System.currentTimeMillis()
        appServices.lifecycleTelemetry.emit(
            selectorLifecycleEvent(
                title = "int-selector-started",
                adUnit = selectorControllerContext.adUnit,
                selectionId = selectorControllerContext.selectionId,
                adSelectorName = adSelectorId
            )
        )
    }

    /**
     * If appServices has not been stored yet, the safe calls skip the emit. The caller passes only
     * a non-empty list, which the first() call relies on.
     */
    private fun sendAdSelectorStoppedEvent(
        selectionContext: SelectionContext,
        stopConditions: List<StopCondition>
    ) = appServices?.lifecycleTelemetry?.emit(
        selectorLifecycleEvent(
            title = "int-selector-stopped",
            adUnit = selectionContext.selectorControllerContext.adUnit,
            selectionId = selectionContext.selectionId,
            adSelectorName = adSelectorType.systemName,
            stopCondition = stopConditions.first().name.id
        )
    )
}
