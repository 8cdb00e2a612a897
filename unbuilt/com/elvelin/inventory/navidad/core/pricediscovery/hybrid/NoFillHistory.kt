package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * No-fill memory of a Hybrid controller: it records which prices were already
 * tried without a fill, so they can be skipped.
 *
 * With [searchDepth] `0` the mechanism is disabled: [record] does nothing and
 * [contains] stays `false`.
 *
 * Not thread-safe: the owning controller accesses it under its own lock.
 *
 * @property searchDepth No-fill search depth (`fSDONF`). Negative values are
 *   clamped to `0` (disabled), with an error log.
 */
class NoFillHistory(searchDepth: Int) {

    private companion object {
        const val LOG_COMPONENT = "NoFillHistory"
    }

    val searchDepth: Int

    init {
        // Example: -3 becomes 0, which disables recording.
        val clamped = searchDepth.coerceAtLeast(0)
        if (clamped != searchDepth)
            YoLog.e(LOG_COMPONENT, "fSDONF=$searchDepth is negative, clamped to $clamped")
        this.searchDepth = clamped
    }

    /**
     * This is a list scanned with compareTo, because BigDecimal equals and hashCode are
     * scale-sensitive, and a hash set would keep 1 and 1.00 apart.
     */
    private val tried = mutableListOf<BigDecimal>()

    /** Prices already tried, scale-insensitive (`1 == 1.00`). */
    fun contains(price: BigDecimal): Boolean = tried.any { it.compareTo(price) == 0 }

    /** The tried prices, in insertion order. */
    val triedPrices: List<BigDecimal> get() = tried.toList()

    /** `true` when the mechanism is on (`searchDepth > 0`). */
    val isEnabled: Boolean get() = searchDepth > 0

    /** Marks [price] as already tried. Ignored when the mechanism is disabled or the price is already recorded (dedup). */
    fun record(price: BigDecimal) {
        if (!isEnabled || contains(price)) return
        // The first recorded scale is kept, and that is the one triedPrices returns.
        tried.add(price)
    }

    /** Starts a new search: discards the tried history. */
    fun reset() {
        tried.clear()
    }
}
