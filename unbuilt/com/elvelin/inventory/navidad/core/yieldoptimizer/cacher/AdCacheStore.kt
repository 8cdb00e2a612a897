package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import java.math.BigDecimal

/**
 * Tracks the ad calls of one ad unit as they move from the pool to pending,
 * from pending to cached, and from cached to shown.
 */
class AdCacheStore(private var pool: List<AdCall>) {

    /**
     * Each id sits in at most one of these three lists: acquire rejects ids already in any of
     * them, and the other methods only move or drop entries.
     */
    private val pending = mutableListOf<ActiveAdCall>()
    private val cached = mutableListOf<CachedAd>()
    private val shown = mutableListOf<CachedAd>()

    /**
     * For each [CachedAd] that has passed through [cacheAd], the originally
     * requested price. Survives [cacheRemove] / [shownRemove] / [markShown].
     */
    private val filledRequestedPrices = mutableMapOf<String, BigDecimal>()

    val pendingSize: Int get() = pending.size

    val cachedSize: Int get() = cached.size

    val isCacheEmpty: Boolean get() = cached.isEmpty()

    /**
     * Returns a copy, so callers may iterate it while the store changes.
     */
    fun pendingSnapshot(): List<ActiveAdCall> = pending.toList()

    val cachedSnapshot: List<CachedAd> get() = cached.toList()

    fun isPending(adCallId: String): Boolean = pending.any { it.adCall.id == adCallId }

    fun isCached(adCallId: String): Boolean = cached.any { it.adCall.id == adCallId }

    fun isShown(adCallId: String): Boolean = shown.any { it.adCall.id == adCallId }

    /**
     * Throws IllegalStateException unless the id is in the current pool and in none of the three
     * lists. A shown id stays blocked until shownRemove.
     */
    fun acquire(call: ActiveAdCall) {
        check(pool.any { it.id == call.adCall.id }) { "Cannot acquire ${call.adCall.id}: not in pool" }
        check(!isPending(call.adCall.id)) { "Cannot acquire ${call.adCall.id}: already pending" }
        check(!isCached(call.adCall.id)) { "Cannot acquire ${call.adCall.id}: already cached" }
        check(!isShown(call.adCall.id)) { "Cannot acquire ${call.adCall.id}: already shown" }
        pending += call
    }

    /**
     * Resolves a pending entry into a [CachedAd], pairing the requested price
     * from the pending entry with the [fillPrice] reported by the adapter.
     * Returns `null` if no such pending entry exists.
     *
     * @param fillPrice the price reported by the network for the cached
     * creative, or `null` when the network did not surface one.
     */
    fun cacheAd(
        adCallId: String,
        adInfo: AdInfo,
        fillPrice: BigDecimal?,
        cachedAtMillis: Long
    ): CachedAd? {
        val idx = pending.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        // Removing from pending first means a second cacheAd for the same id returns null instead
        // of caching it twice.
        val popped = pending.removeAt(idx)
        val cachedAd = CachedAd(
            adCall = popped.adCall,
            requestedPrice = popped.requestedPrice,
            fillPrice = fillPrice,
            adInfo = adInfo,
            adapter = popped.adapter,
            cachedAtMillis = cachedAtMillis
        )
        cached += cachedAd
        // Nothing ever clears this map, so it grows with every filled call, and a later fill of
        // the same id overwrites the price.
        filledRequestedPrices[adCallId] = popped.requestedPrice
        return cachedAd
    }

    /**
     * Moves a cached entry to [shown]. Returns `null` if no such cached entry
     * exists.
     */
    fun markShown(adCallId: String): CachedAd? {
        val idx = cached.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        val ad = cached.removeAt(idx)
        shown += ad
        return ad
    }

    /** Removes a pending entry without resolving it. */
    fun release(adCallId: String): ActiveAdCall? {
        val idx = pending.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        return pending.removeAt(idx)
    }

    /** Returns whether a pending entry uses exactly this [adapter] instance. */
    fun isPendingByIdentity(adapter: AdAdapter): Boolean =
        pending.any { it.adapter === adapter }

    fun cacheRemove(adCallId: String): CachedAd? {
        val idx = cached.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        return cached.removeAt(idx)
    }

    fun shownRemove(adCallId: String): CachedAd? {
        val idx = shown.indexOfFirst { it.adCall.id == adCallId }
        if (idx < 0) return null
        return shown.removeAt(idx)
    }

    /** Returns the originally requested price that was supplied to [cacheAd] for [adCallId]. */
    fun requestedPriceForFilled(adCallId: String): BigDecimal? = filledRequestedPrices[adCallId]

    /**
     * Builds a [PriceDiscoveryContext] from the current cacher state. The pool
     * is filtered by `adCall.id` to leave out every call that is pending,
     * cached or shown.
     */
    fun toPriceDiscoveryContext(): PriceDiscoveryContext {
        // Shown calls are excluded too, so a shown ad is not offered to price discovery again
        // while it remains in shown.
        val excludedIds = buildSet {
            pending.forEach { add(it.adCall.id) }
            cached.forEach { add(it.adCall.id) }
            shown.forEach { add(it.adCall.id) }
        }
        val remainingPool = pool.filter { it.id !in excludedIds }
        // Holds pending, cached and shown calls, in that order.
        val cachedAndPendingAdCalls = pending.map { it.adCall } + cached.map { it.adCall } + shown.map { it.adCall }
        // Only cached ads contribute prices; pending and shown entries add none.
        val cachedPrices = cached.map { it.effectivePrice() }
        return PriceDiscoveryContext(
            remainingPool,
            cachedAndPendingAdCalls,
            cachedPrices
        )
    }

    fun cachedSummary(): String = cached.joinToString(prefix = "[", postfix = "]") {
        "(id=${it.adCall.id}, fillPrice=${it.fillPrice.toLogString()}, " +
            "effectivePrice=${it.effectivePrice().toLogString()}, " +
            "network=${it.adapter.adInfo.adNetworkName ?: it.adapter.adNetworkName})"
    }

    /**
     * Entries already pending, cached or shown are kept even when they are missing from newPool;
     * only acquire checks against the pool.
     */
    fun updatePool(newPool: List<AdCall>) {
        pool = newPool
    }
}
