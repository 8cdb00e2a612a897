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
 * Fixed, load-based price discovery: the fixed ad call counterpart of
 * [HybridUniversalPriceDiscovery].
 *
 * It computes `calcPrice` with [HybridDynamicPriceDiscovery] (driven by a
 * virtual pool of dynamic calls) and then snaps that price onto one of the
 * fixed ad calls in the pool: the closest slot within [snapPercent] when there
 * is one, otherwise the highest slot at or below `calcPrice`, and only while
 * cold the lowest slot above it. It never returns an ad call outside the given
 * fixed slots.
 *
 * Results passed to [update] have their fill price sanitized before they reach
 * the inner controller (`sanitizeFillPrice`).
 *
 * Threading: every public method is `synchronized` on a private lock.
 *
 * @property snapPercent How far from `calcPrice` a fixed ad call may be, as a
 *   fraction of `calcPrice`, to be picked as the closest slot (`snP`). Must be
 *   within `[0.0, 1.0]`; `0` disables the window.
 * @property floorPrices Floor prices `(adCallID -> price)` known client-side.
 *   They are only reported in [makeEventData] (`fP`).
 * @throws IllegalArgumentException if [snapPercent] is outside `[0, 1]`.
 */
class HybridFixedPriceDiscovery(
    private val inner: HybridDynamicPriceDiscovery,
    private val snapPercent: Double,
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
        const val CONTEXT_TYPE = "hybridFixed"
    }

    /**
     * Initializers run in declaration order, so this check runs before snapMultiplier below is
     * built, and an out-of-range snapPercent throws before any price math exists.
     */
    init {
        require(snapPercent in 0.0..1.0) { "snapPercent must be in [0, 1]" }
        logInternal("init: snapPercent=$snapPercent")
    }

    /**
     * Virtual dynamic calls the inner controller runs on instead of the real
     * fixed pool. [next] never returns one of them.
     */
    private val virtualPool = (1..VIRTUAL_POOL_SIZE)
        .map { AdCall("virtual-tmp-$it", AdCallType.Dynamic) }

    /** One virtual call, standing for the unit's active calls (when it has any). */
    private val virtualActive = listOf(virtualPool[0])

    /**
     * Copied at construction, so later changes to the caller's map do not show up in fP.
     */
    private val floorPrices: Map<String, BigDecimal> = floorPrices.toMap()
    /**
     * valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 rather than its binary
     * expansion, which keeps the window edges exact.
     */
    private val snapMultiplier: BigDecimal = BigDecimal.valueOf(snapPercent)

    /**
     * Private, so no outside code can hold this monitor and stall the controller.
     */
    private val lock = Any()

    private fun logInternal(log: String) = YoLog.d("HybridFixedPriceDiscovery", log)
    private fun logInternalE(log: String) = YoLog.e("HybridFixedPriceDiscovery", log)

    /** Every fixed slot in the pool, as `(adCall, floorPrice)` pairs. */
    private fun collectCandidates(context: PriceDiscoveryContext): List<Pair<AdCall, BigDecimal>> {
        val candidates = mutableListOf<Pair<AdCall, BigDecimal>>()

        for (poolAdCall in context.getPoolAdCalls()) {
            when (val type = poolAdCall.callType) {
                is AdCallType.Fixed -> {
                    // A negative floor is only logged; the slot stays a candidate and can still be
                    // picked.
                    if (type.floorPrice.signum() < 0)
                        logInternalE("next: fixed ad call '${poolAdCall.id}' has a negative floorPrice=${toLogString(type.floorPrice)}")
                    candidates.add(poolAdCall to type.floorPrice)
                }
                // Dynamic calls are dropped here, which is why next only ever returns fixed slots.
                AdCallType.Dynamic ->
                    logInternalE("next: expects only fixed calls, ignoring dynamic call '${poolAdCall.id}'")
            }
        }

        return candidates
    }

    private fun nextInternal(
        context: PriceDiscoveryContext,
        floorPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        val candidates = collectCandidates(context)

        // Returning here skips inner.next entirely when no fixed slot could be called.
        if (candidates.isEmpty()) {
            logInternal("next: no fixed ad call in the pool, no call made")
            return null
        }

        // Cold means no active calls. The inner controller then sees an empty active pool;
        // otherwise it sees the single virtual active call.
        val cold = !context.anyActiveCalls()
        // The inner controller computes calcPrice on the virtual pool, not on
        // the real fixed slots.
        val virtualContext = context.virtualize(
            virtualPool = virtualPool,
            activePool = if (cold) emptyList() else virtualActive,
        )

        // Only the price is kept; the virtual call the inner controller picked is never returned.
        val calcPrice = inner.next(virtualContext, floorPrice)?.second
        if (calcPrice == null) {
            logInternal("next: inner returned no price, no call made")
            return null
        }

        // Order matters here. The window may pick a slot above calcPrice, snapDown never does, and
        // overpaying is only allowed while cold.
        snapWithinWindow(candidates, calcPrice)?.let { return it }
        snapDown(candidates, calcPrice)?.let { return it }

        // Cold: the lowest slot above calcPrice, accepting the overpayment.
        return if (cold) snapUpCold(candidates, calcPrice)
        else {
            // When warm and every slot is above calcPrice, no call is made rather than overpaying.
            logInternal("next: no fixed slot at or below calcPrice=${toLogString(calcPrice)} and not cold, no call made")
            null
        }
    }

    /** The closest slot within [snapPercent] of [calcPrice], ties going to the lower price. */
    private fun snapWithinWindow(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // Without this return, a zero window would still match slots equal to calcPrice; snapDown
        // picks those anyway.
        if (snapPercent <= 0.0) return null

        // Example: calcPrice 2.00 and snapPercent 0.1 give a window of 0.200. Slots at 1.85 and
        // 2.15 are both 0.15 away, and 1.85 wins the tie.
        val window = calcPrice * snapMultiplier
        // Both window edges are inclusive, so a slot exactly one window away qualifies.
        val pick = candidates
            .filter { (it.second - calcPrice).abs() <= window }
            .minWithOrNull(compareBy<Pair<AdCall, BigDecimal>> { (it.second - calcPrice).abs() }
                .thenBy { it.second })
            ?: return null

        logInternal("next: snapped calcPrice=${toLogString(calcPrice)} to the closest slot '${pick.first.id}' at ${toLogString(pick.second)} (within ${snapPercent * 100.0}%)")
        return pick
    }

    /** The highest slot at or below [calcPrice]. */
    private fun snapDown(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // Among slots with the same floor price, the first in pool order is kept.
        val pick = candidates
            .filter { it.second <= calcPrice }
            .maxWithOrNull(compareBy { it.second })
            ?: return null

        logInternal("next: snapped calcPrice=${toLogString(calcPrice)} down to '${pick.first.id}' at ${toLogString(pick.second)}")
        return pick
    }

    /** Cold with no slot at or below [calcPrice]: the lowest slot above it. */
    private fun snapUpCold(
        candidates: List<Pair<AdCall, BigDecimal>>,
        calcPrice: BigDecimal,
    ): Pair<AdCall, BigDecimal>? {
        // This is strictly above, because slots equal to calcPrice were already taken by snapDown.
        val pick = candidates
            .filter { it.second > calcPrice }
            .minWithOrNull(compareBy { it.second })
        if (pick == null) {
            logInternalE("next: cold with no slot above calcPrice=${toLogString(calcPrice)}, no call made")
            return null
        }

        logInternal("next: cold, snapped calcPrice=${toLogString(calcPrice)} up to '${pick.first.id}' at ${toLogString(pick.second)}")
        return pick
    }

    // -- PriceDiscovery ------------------------------------------------------

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal) =
        synchronized(lock) { nextInternal(context, floorPrice) }

    /**
     * Forwards [adCallId]/[requestedPrice]/[result] to the inner controller,
     * with the fill price sanitized.
     */
    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) =
        synchronized(lock) {
            logInternal("update: adCallID=$adCallId, requestedPrice=${toLogString(requestedPrice)}, result=$result")
            // Only the sanitized result reaches the inner controller.
            inner.update(adCallId, requestedPrice, result.sanitizeFillPrice("HybridFixedPriceDiscovery"))
        }

    override fun clearState() = synchronized(lock) {
        logInternal("clearState")
        inner.clearState()
    }

    override fun makeEventData(): Map<String, Any> = synchronized(lock) {
        // iPD carries the inner controller's own event data.
        mapOf(
            "v" to CONTEXT_VERSION,
            "t" to CONTEXT_TYPE,
            "snP" to snapPercent,
            "fP" to floorPrices,
            INNER_DATA_KEY to inner.makeEventData(),
        )
    }
}
