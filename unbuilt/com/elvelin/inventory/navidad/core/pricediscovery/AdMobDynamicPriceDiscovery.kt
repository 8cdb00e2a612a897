package com.elvelin.inventory.navidad.core.pricediscovery

import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * Decorator for a [PriceDiscovery] instance that computes a "ceil" price from the AdMob
 * waterfall price points and injects it into the AdCall's output extension.
 * @param innerPD The PriceDiscovery object to be wrapped.
 * @param maxWFCalls The configured number of waterfall calls used to place the ceil.
 */
class AdMobDynamicPriceDiscovery(
	private val innerPD: PriceDiscovery,
	private val maxWFCalls: Int
) : PriceDiscovery {

	private fun logInternal(log: String) {
		YoLog.d("AdMobDynamicPriceDiscovery", log)
	}

	init {
		logInternal("init: maxWFCalls=$maxWFCalls")
	}

	companion object {
		// Multiplier applied to the last WF price point when the ceil index reaches the end of the list.
		private val CEIL_END_MULTIPLIER = BigDecimal("1.2")
		private val TWO = BigDecimal.valueOf(2)
	}

	override fun clearState() {
		logInternal("clearState")
		innerPD.clearState()
	}

	override fun makeEventData(): Map<String, Any> {
		// Plus lets the right-hand map win, so "mWC" overrides any key of the same name from the
		// inner PD. A null inner map becomes an empty one.
		return (innerPD.makeEventData() ?: emptyMap()) + mapOf("mWC" to maxWFCalls)
	}

	override fun next(
		context: PriceDiscoveryContext,
		floorPrice: BigDecimal
	): Pair<AdCall, BigDecimal>? {
		logInternal("next: for floorPrice=${floorPrice.toLogString()}")
		// Delegate the core task of selecting an AdCall and its price to the inner PD.
		val innerResult = innerPD.next(context, floorPrice)
		if (innerResult == null) {
			logInternal("next: inner PD returned null, returning null")
			return null
		}
		val (helperCall, helperPrice) = innerResult
		logInternal("next: inner PD returned adCallID=${helperCall.id}, price=${helperPrice.toLogString()}")
		// Work on a copy without any output extension.
		val call = helperCall.copy(outputExt = null)
		val inputExt = call.inputExt
		// The ceiling logic is only applicable for AdMob input with price points.
		if (inputExt is AdCallInputExt.AdMob && inputExt.wfPricePoints.isNotEmpty()) {
			val pricePoints = inputExt.wfPricePoints
			logInternal("next: WF price points=${pricePoints.toLogString()}")
			// Find the index of the first price point that exceeds our intended bid price.
			val pricePointIdx = pricePoints.indexOfFirst { it > helperPrice }
			// If our price is higher than all known price points, no ceil is set.
			if (pricePointIdx < 0) {
				logInternal(
					"next: price=${helperPrice.toLogString()} exceeds all WF price points,"
						+ " no ceil set, returning adCallID=${call.id}, price=${helperPrice.toLogString()}"
				)
				return Pair(call, helperPrice)
			}
			// The ceil is placed `maxWFCalls - 1` price points above the first higher one.
			val ceilIndex = pricePointIdx + (maxWFCalls - 1)
			// Example: points [1, 2, 3, 4, 5], price 1.5, maxWFCalls 2. The first higher point is
			// at index 1, so ceilIndex is 2 and the ceil is (3 + 4) / 2 = 3.5. With maxWFCalls 4,
			// ceilIndex is 4, which is the last index, so the ceil is 5 × 1.2 = 6.0.
			val ceil = if (ceilIndex >= pricePoints.size - 1) {
				// If the ceil index reaches the end of the list, scale the last price point.
				pricePoints.last().multiply(CEIL_END_MULTIPLIER)
			} else {
				// Otherwise, set the ceiling halfway between the capped price point and the next higher one.
				(pricePoints[ceilIndex] + pricePoints[ceilIndex + 1]).divide(TWO)
			}
			logInternal(
				"next: returning adCallID=${call.id}, price=${helperPrice.toLogString()},"
					+ " ceil=${ceil.toLogString()} (ceilIndex=$ceilIndex)"
			)
			return Pair(
				call.copy(
					outputExt = AdCallOutputExt.AdMob(ceil),
				),
				helperPrice
			)
		}
		logInternal(
			"next: no AdMob input ext, returning adCallID=${call.id}, price=${helperPrice.toLogString()}"
		)
		return Pair(call, helperPrice)
	}

	/**
	 * The decorator keeps no state of its own, so results go straight to the inner PD.
	 */
	override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) {
		logInternal(
			"update: adCallID=$adCallId, requestedPrice=${requestedPrice.toLogString()},"
				+ " result=$result"
		)
		innerPD.update(adCallId, requestedPrice, result)
	}

}
