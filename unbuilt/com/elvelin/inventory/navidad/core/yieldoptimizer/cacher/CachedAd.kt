package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import java.math.BigDecimal

/** A loaded ad held in the cache. */
data class CachedAd(
    val adCall: AdCall,
    /** The price the request was issued at. */
    val requestedPrice: BigDecimal,
    /**
     * The price for which the network filled the ad, as reported by the
     * adapter. Nullable because not every adapter response carries a fill price.
     */
    val fillPrice: BigDecimal?,
    val adInfo: AdInfo,
    val adapter: AdAdapter,
    val cachedAtMillis: Long
) {
    /**
     * Returns the fill price when it is positive; otherwise falls back to the
     * requested price.
     */
    fun effectivePrice(): BigDecimal = fillPrice?.takeIf { it.signum() > 0 } ?: requestedPrice

    /**
     * The comparison is strictly greater, so an age exactly equal to maxAge still counts as fresh.
     * With maxAge 30s and cachedAtMillis 1000, the ad expires at 31001, not 31000.
     */
    fun isExpired(nowMillis: Long): Boolean =
        nowMillis - cachedAtMillis > adCall.maxAge.inWholeMilliseconds
}
