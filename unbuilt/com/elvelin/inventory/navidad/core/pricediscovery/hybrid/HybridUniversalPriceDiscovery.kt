package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * Adaptive, load-based price discovery over a pool of mixed fixed/dynamic
 * calls. Wrapper: a [HybridDynamicPriceDiscovery] picks the `calcPrice`, and
 * [CallSelector] matches that price to a pool call.
 *
 * State: [inner] (the price controller) and [noFillHistory] (prices already
 * tried without a fill, cleared on a fill or on [clearState]).
 *
 * Results passed to [update] have their fill price sanitized before they reach
 * [inner] (`sanitizeFillPrice`).
 *
 * Threading: every public method is `synchronized` on a private lock.
 *
 * @property floorPrices Floor prices `(adCallID -> price)` known client-side.
 *   They are only reported in [makeEventData] (`fP`).
 */
class HybridUniversalPriceDiscovery(
    private val inner: HybridDynamicPriceDiscovery,
    snapPercent: Double,
    snapPercentWide: Double,
    fixedSearchDepthOnNoFill: Int = 0,
    floorPrices: Map<String, BigDecimal> = emptyMap(),
) : PriceDiscovery {

    private companion object {
        /** Key inside `makeEventData()` for the inner controller's event data. */
        const val INNER_DATA_KEY = "iPD"

        /** Number of virtual calls the inner controller runs on. */
        const val VIRTUAL_POOL_SIZE = 10

        /** [makeEventData] format version. */
        const val CONTEXT_VERSION = "1.0.0"

        /** [makeEventData] family identifier. */
        const val CONTEXT_TYPE = "hybridUniversal"
    }

    private val selector = CallSelector(snapPercent, snapPercentWide)
    private val noFillHistory = NoFillHistory(fixedSearchDepthOnNoFill)
    /**
     * Copied at construction, so later changes to the caller's map do not show up in fP.
     */
    private val floorPrices: Map<String, BigDecimal> = floorPrices.toMap()

    /**
     * Virtual dynamic calls the inner controller computes `calcPrice` on,
     * instead of the real pool.
     */
    private val virtualPool = (1..VIRTUAL_POOL_SIZE)
        .map { AdCall("virtual-tmp-$it", AdCallType.Dynamic) }

    /** One virtual call, standing for the unit's active calls (when it has any). */
    private val virtualActive = listOf(virtualPool[0])

    private val lock = Any()

    /**
     * This runs after selector and noFillHistory are built, so it logs the clamped search depth,
     * not the raw argument.
     */
    init {
        logInternal("init: snapPercent=${selector.snapPercent}, snapPercentWide=${selector.snapPercentWide}, fixedSearchDepthOnNoFill=${noFillHistory.searchDepth}")
    }

    private fun logInternal(log: String) = YoLog.d("HybridUniversalPriceDiscovery", log)
    private fun logInternalE(log: String) = YoLog.e("HybridUniversalPriceDiscovery", log)

    // -- PriceDiscovery ------------------------------------------------------

    private fun nextInternal(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // Without calls there is nothing to pick: no call.
        if (context.getPoolAdCalls().isEmpty()) {
            // Returning here skips inner.next when the pool has no call at all.
            logInternal("next: empty pool, no call made")
            return null
        }

        // The inner controller computes calcPrice on the virtual pool.
        val virtualContext = context.virtualize(
            virtualPool = virtualPool,
            activePool = if (context.anyActiveCalls()) virtualActive else emptyList(),
        )

        // Only the price is used; the virtual call the inner controller picked is never returned.
        val calcPrice = inner.next(virtualContext, floorPrice)?.second
        if (calcPrice == null) {
            logInternalE("next: inner returned no price, no call made")
            return null
        }

        // calcPrice drives the pick; the selector may return null (no call).
        val pick = selector
            .selectWithHistory(context, calcPrice, noFillHistory)
        val calcPriceS = toLogString(calcPrice)
        val pickS = if (pick == null) "no call" else "'${pick.first.id}' at ${toLogString(pick.second)}"
        logInternal("next: calcPrice=$calcPriceS -> $pickS")

        return pick
    }

    /** Sanitizes the fill price and forwards the event to [inner]. */
    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) =
        synchronized(lock) {
            logInternal("update: adCallID=$adCallId, requestedPrice=${toLogString(requestedPrice)}, result=$result")
            // A fill ends the no-fill search.
            if (result is AdCallResult.Fill) noFillHistory.reset()
            // Only a Fill clears the history; any other result keeps it. The reset checks the raw
            // result, while the inner controller gets the sanitized one.
            inner.update(adCallId, requestedPrice, result.sanitizeFillPrice("HybridUniversalPriceDiscovery"))
        }

    override fun clearState() = synchronized(lock) {
        logInternal("clearState")
        // Both parts of the state are cleared under the same lock, so next never sees one reset
        // without the other.
        noFillHistory.reset()
        inner.clearState()
    }

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal) =
        synchronized(lock) { nextInternal(context, floorPrice) }

    /**
     * fSDONF reports the clamped depth, so a negative argument shows as 0.
     */
    override fun makeEventData(): Map<String, Any> = synchronized(lock) {
        // iPD carries the inner controller's own event data.
        mapOf(
            "v" to CONTEXT_VERSION,
            "t" to CONTEXT_TYPE,
            // Operational parameters.
            "sP" to selector.snapPercent,
            "sPW" to selector.snapPercentWide,
            "fSDONF" to noFillHistory.searchDepth,
            "fP" to floorPrices,
            INNER_DATA_KEY to inner.makeEventData(),
        )
    }
}
