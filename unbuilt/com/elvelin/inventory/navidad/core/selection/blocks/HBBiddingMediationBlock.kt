/*
 * Runs a header-bidding mediation block in two passes: loader processors bid first, then only the
 * renderer named by the winning context is loaded. Before the base class runs its processors,
 * process blocks the calling thread for up to preLoadTimeout to preload HB processors, and each
 * RTB loader blocks again for its own tokens. Entries in rtbImpressionExtension are filtered per
 * adapter and passed into load, together with a floor derived from the previous block's clearing
 * value. A loaded loader stores winningContext and clearingPrice, which canLoadProcessor and the
 * renderer's result later read.
 */
package com.elvelin.inventory.navidad.core.selection.blocks

import android.app.Activity
import com.elvelin.inventory.navidad.adapters.rtb.RtbAdAdapter
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.selection.AdSelectors
import com.elvelin.inventory.navidad.core.selection.RtbSelectorUtil
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.measureTime
import kotlin.time.toDuration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class HBBiddingMediationBlock(
    blockType: MediationBlockType,
    blockConfigurationItem: NavidAdConfig.BlockItemConfig,
    blockIndex: Int,
    selector: AdSelectors,
    adAdapters: List<AdAdapter>,
    processor: List<AdSelectorProcessor>?
) : BaseMediationBlock(blockType, blockConfigurationItem, blockIndex, selector, adAdapters, processor) {
    /**
     * Set by the last loader to reach LOADED. canLoadProcessor loads only a renderer this context
     * accepts, so while it is null every renderer gets SKIP or STOP.
     */
    private var winningContext: RtbContext? = null
    /**
     * Score of the last loaded loader. Renderer results reuse this value, so a renderer that loads
     * before any loader gets a null result.
     */
    private var clearingPrice: Double? = null
    /**
     * Upper bound for each blocking wait: the whole processor preload in process and the
     * per-loader token preload in loadProcessor.
     */
    internal val preLoadTimeout: Duration = 5.toDuration(DurationUnit.SECONDS)

    /**
     * Bidder keys mapped to token values. A load only sends entries whose key also appears in that
     * adapter's rtbBidderPayloadMap.
     */
    val rtbImpressionExtension = mutableMapOf<String, Any>()

    private val rtbSelectorUtil by lazy { RtbSelectorUtil() }

    private fun floorPriceValueForLoaderProcessor(processor: AdSelectorProcessor): Double? {
        if (processor.type != AdSelectorProcessor.Types.HB_LOADER) return null
        // Example: a previous clearing value of 2.0 with an adjustmentFactor of 1.1 gives a floor
        // of 2.2. With no previous result the floor is null.
        return previousBlockResult?.clearingValue?.let { it * adjustmentFactor }
    }

    private fun getCachedTokensForAdapter(selectorControllerContext: SelectorControllerContext, processor: AdSelectorProcessor): MutableMap<String, Any> {
        if(processor.adAdapter.getActiveAdapterFilterByAdUnit(processor.adUnit) != null) {
            // Adapters with an active ad-unit filter get no cached tokens
            return mutableMapOf()
        }
        // Adapters that are not RtbAdAdapter match no keys, so they always receive an empty map.
        val cachedBiddersForAdapter = (processor.adAdapter as? RtbAdAdapter)?.rtbBidderPayloadMap?.keys ?: emptySet()
        return rtbImpressionExtension
            .filterKeys { cachedBiddersForAdapter.contains(it) }
            .also {
                if (it.isNotEmpty()) {
                    // Each token value is cut to its first 30 characters in the log.
                    logger().debug("[RTB] Generated tokens: ${selectorControllerContext.adUnit.type};${processor.adAdapter.getAdProviderId()}; ${it.map { token -> "${token.key} to ${token.value.toString().take(30)}..." }}}}")
                }
            }
            .toMutableMap()
    }

    private fun preLoadProcessors(
        activity: Activity,
        selectionContext: SelectionContext,
    ) = selectionContext.selectorControllerContext?.let {
        // runBlocking holds the calling thread until loading ends or the timeout fires.
        // runCatching turns the timeout, or any other failure, into null. The method also returns
        // null when selectorControllerContext is null.
        runBlocking {
            runCatching {
                withTimeout(preLoadTimeout) {
                    loadHBProcessors(selectionContext, it, activity)
                }
            }.getOrNull()
        }
    }

    private fun preloadHBTokensWithTimeout(activity: Activity, processor: AdSelectorProcessor) {
        runBlocking {
            // On timeout the token loading is cancelled and the method returns normally, so the
            // processor still loads afterwards.
            withTimeoutOrNull(preLoadTimeout) {
                loadHBTokens(activity, processor)
            }
        }
    }

    override fun canLoadProcessor(processor: AdSelectorProcessor): BlockLoadingStatus {
        if (processor.type == AdSelectorProcessor.Types.HB_RENDERER) {
            var status = BlockLoadingStatus.SKIP
            // The first renderer met during the first pass ends that pass. The iteration flips to
            // SECOND and the status becomes STOP, unless the check below changes it.
            if (blockIteration == BlockIteration.FIRST) {
                blockIteration = BlockIteration.SECOND
                logger().debug(
                    "[Block][${processor.adUnit.type}][${blockType}] - " +
                            "Stopping first iteration, no more loaders to load"
                )
                status = BlockLoadingStatus.STOP
            }
            // The winning renderer is loaded once the second iteration is active
            winningContext?.let { context ->
                context.takeIf { blockIteration == BlockIteration.SECOND && context.isWinningRenderer(processor.adAdapter.getAdProviderId()) }
            }?.let { status = BlockLoadingStatus.LOAD }
            return status
        }
        // Loaders, pre-loaders and any other non-renderer types always load.
        return BlockLoadingStatus.LOAD
    }

    override fun loadProcessor(
        processor: AdSelectorProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity,
    ): AdSelectorProcessor.States {
        // RTB loaders and pre-loaders wait here for tokens, with the timeout, before the cached
        // tokens are read in the load call below.
        if ((processor.type == AdSelectorProcessor.Types.HB_LOADER && processor.adAdapter is RtbAdAdapter) || (processor.type == AdSelectorProcessor.Types.HB_PRE_LOADER && processor.adAdapter is RtbAdAdapter)) {
            preloadHBTokensWithTimeout(activity, processor)
        }

        // Only HB_LOADER types get a floor, and adjustmentFactor is passed as c.
        return processor.load(
            selectionContext = newSelectionContext,
            selectorControllerContext = selectorControllerContext,
            activity = activity,
            blockIndex = blockIndex,
            mappedRtbPayloads = getCachedTokensForAdapter(selectorControllerContext, processor),
            sdkAuctionContext = null,
            floorPriceValue = floorPriceValueForLoaderProcessor(processor),
            c = adjustmentFactor
        )
    }

    override fun process(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        previousResult: MediationBlockResult?
    ) {
        timeProcessing += measureTime {
            // The result kept from the first pass is dropped before the second pass runs.
            if (blockIteration == BlockIteration.SECOND) currentBlockResult = null

            preLoadProcessors(activity, selectionContext)
            super.process(activity, selectionContext, selectorControllerContext, previousResult)

            // Tokens are emptied after every run, so the next process call starts with an empty
            // map.
            rtbImpressionExtension.clear()
        }
    }

    override fun resolveProcessorState(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.States
    ) {
        if (processorState == AdSelectorProcessor.States.LOADED) {
            // A loaded loader becomes the current winner. Any later loaded loader overwrites
            // winningContext, clearingPrice and the result.
            if (processor.type == AdSelectorProcessor.Types.HB_PRE_LOADER || processor.type == AdSelectorProcessor.Types.HB_LOADER) {
                logger().debug(
                    "[Block][${processor.adUnit.type}][${blockType}] - " +
                            "Loader score = ${processor.adAdapter?.getScore() ?: 0.0}, " +
                            "c = ${adjustmentFactor}, " +
                            "best previous score ${previousBlockResult?.clearingValue}"
                )
                // A non-RTB adapter leaves winningContext null, after which no renderer matches in
                // canLoadProcessor.
                winningContext = (processor.adAdapter as? RtbAdAdapter)?.winningContext
                clearingPrice = processor.adAdapter?.getScore()
                currentBlockResult = MediationBlockResult(
                    processor = processor,
                    result = clearingPrice,
                    selectionContext = newSelectionContext
                )
                logger().debug(
                    "[Block][${processor.adUnit.type}][${blockType}] - " +
                            "Storing winning context from ${processor.adAdapter.getAdProviderId()}"
                )

            } else {
                // Any other loaded type, such as HB_RENDERER, sets hasLoadedProcessor. Its result
                // is the clearingPrice stored by the winning loader.
                hasLoadedProcessor = true
                currentBlockResult = MediationBlockResult(
                    processor = processor,
                    result = clearingPrice,
                    selectionContext = newSelectionContext
                )
                logger().debug(
                    "[Block][${processor.adUnit.type}][${blockType}] - " +
                            "Loaded renderer ${processor.adAdapter.getAdProviderId()}"
                )
            }
        }
    }
}
