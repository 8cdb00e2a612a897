package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig
import java.math.BigDecimal

/**
 * Selects ads for an ad unit and receives notifications about shown, closed
 * and revenue-generating ads.
 */
interface YieldOptimizer {
    /**
     * Loads selected ads according to [config] and returns the selection results.
     */
    suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults

    /**
     * Notifies the yield optimizer that an ad identified by [adProviderId] was
     * displayed to the user.
     *
     * @param adProviderId identifier of the provider of the ad that was shown.
     */
    fun notifyAdShown(adProviderId: String)

    /**
     * Notifies the yield optimizer that an ad identified by [adProviderId] was
     * closed by the user.
     *
     * @param adProviderId identifier of the provider of the ad that was closed.
     * @param onProcessed callback invoked with a flag once the close has been
     *   processed; does nothing by default.
     */
    fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit = {})

    /**
     * Notifies the yield optimizer that an ad identified by [adProviderId]
     * generated [revenue].
     */
    fun notifyAdRevenue(adProviderId: String, revenue: BigDecimal)

}
