package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/**
 * Data about possible AdCalls
 */

class PriceDiscoveryContext (

	// To which pool the bidder has access to
	private val pool: List<AdCall>,

	// What AdCalls are currently bidding
	private val active: List<AdCall>,

	// Used by bidders to communicate their most recent known eCPMs to the PD
	private val cachedPrices: List<BigDecimal> = listOf()

) {

	/**
	 * Only pool and active are replaced. The cached prices carry over to the new context.
	 */
	fun virtualize(virtualPool: List<AdCall>, activePool: List<AdCall>) =
		PriceDiscoveryContext(virtualPool, activePool, cachedPrices)

	// Retrieve AdCall by ID from overall pool. May not be in active list.
	fun getAdCallByIdFromPool(id: String): AdCall? {
		return pool.find { it.id == id }
	}

	fun getPoolAdCalls(): List<AdCall> {
		return pool
	}

	fun anyActiveCalls(): Boolean {
		return active.isNotEmpty()
	}

	fun isAdCacheEmpty() = cachedPrices.isEmpty()

	/**
	 * This is null when nothing is cached. Using compareTo treats 2.0 and 2.00 as equal.
	 */
	val highestCachedPrice: BigDecimal?
		get() = cachedPrices.maxWithOrNull { a, b -> a.compareTo(b) }

	// Select random AdCall from the pool to return
	val randomAdCall: AdCall?
		get() = pool.randomOrNull()

	val randomDynamicCall: AdCall?
		get() {
			val list = pool.filter { it.callType is AdCallType.Dynamic }
			// The empty check is needed because random() throws on an empty list.
			return if (list.isEmpty()) null else list.random()
		}

	override fun toString(): String {
		val poolIDs = pool.map { it.id }
		val activeIDs = active.map { it.id }
		val cachedPricesLog = cachedPrices.toLogString()
		return "PriceDiscoveryContext(poolIDs=$poolIDs, activeIDs=$activeIDs, cachedPrices=$cachedPricesLog)"
	}
}
