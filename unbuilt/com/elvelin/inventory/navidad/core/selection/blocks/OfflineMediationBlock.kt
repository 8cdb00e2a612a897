/*
 * Runs a mediation block that loads every processor without RTB tokens, a floor price or an
 * adjustment factor. process only times the base class run and adds that time to timeProcessing.
 * When a processor reaches LOADED, postLoaded is called only if its adapter reports an offline ad,
 * and this class itself records no block result.
 */
package com.elvelin.inventory.navidad.core.selection.blocks

import android.app.Activity
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.selection.AdSelectors
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.selection.processors.AdSelectorProcessor
import com.elvelin.inventory.navidad.logging.logger
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import kotlin.time.measureTime

class OfflineMediationBlock(
    blockType: MediationBlockType,
    blockConfigurationItem: NavidAdConfig.BlockItemConfig,
    blockIndex: Int,
    selector: AdSelectors,
    adAdapters: List<AdAdapter>,
    processor: List<AdSelectorProcessor>?
) : BaseMediationBlock(blockType, blockConfigurationItem, blockIndex, selector, adAdapters, processor) {

    override fun canLoadProcessor(processor: AdSelectorProcessor): BlockLoadingStatus {
        // This check only decides whether to log. Every processor gets LOAD, whether offline or
        // not.
        if (processor.adAdapter?.isOfflineAd() == true) {
            logger().debug("[Block][${processor.adUnit.type}][${blockType}] - Load offline processor - $blockId")
        }
        return BlockLoadingStatus.LOAD
    }

    override fun loadProcessor(
        processor: AdSelectorProcessor,
        selectorControllerContext: SelectorControllerContext,
        activity: Activity
    ): AdSelectorProcessor.States {
        // All auction inputs are passed as null, unlike the header-bidding block, which sends
        // tokens, a floor and c.
        return processor.load(
            selectionContext = newSelectionContext,
            selectorControllerContext = selectorControllerContext,
            activity = activity,
            blockIndex = blockIndex,
            mappedRtbPayloads = null,
            sdkAuctionContext = null,
            floorPriceValue = null,
            c = null
        )
    }

    override fun process(
        activity: Activity,
        selectionContext: SelectionContext,
        selectorControllerContext: SelectorControllerContext,
        previousResult: MediationBlockResult?
    ) {
        // The elapsed time of each call is added to timeProcessing, so repeated calls accumulate.
        timeProcessing += measureTime {
            super.process(activity, selectionContext, selectorControllerContext, previousResult)
        }
    }

    override fun resolveProcessorState(
        processor: AdSelectorProcessor,
        processorState: AdSelectorProcessor.States
    ) {
        // States other than LOADED and adapters that are not offline are ignored, and
        // currentBlockResult is not set by this method.
        if (processorState == AdSelectorProcessor.States.LOADED && processor.adAdapter.isOfflineAd()) {
            logger().debug("[Block][${processor.adUnit.type}][${blockType}] - Offline processor completed")
            processor.postLoaded()
        }
    }
}
