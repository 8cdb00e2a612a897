package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/**
 * PenaltyBox monitors observed prices and whether or not AdCall prices are defined.
 * Whenever they are generally below floor or only very rarely defined it enables a penalty mode
 * which is intended to impose a general deterioration on all PriceDiscoveryAlgorithms no matter which
 * prices they discovered and on what principle they function.
 */
class PenaltyBox(private val forced: Boolean) {

	// Set when any observed price is below floor, cleared after 3 consecutive observed prices are above floor
	private var underFloor = false
	private var aboveFloorStreak = 0

	// Set when none of the last 3 recorded fills had an informative price.
	private val recentPricePresent = ArrayDeque<Boolean>(3)
	private var sparsePrice = false

	companion object {
		// A price is informative only if it is present and differs from the requested price.
		fun isInformative(requestedPrice: BigDecimal, price: BigDecimal?) =
			price != null && price.compareTo(requestedPrice) != 0
	}

	val isActive: Boolean
		get() = forced || underFloor || sparsePrice

	fun record(requestedPrice: BigDecimal, result: AdCallResult) {

		// Non-fill results are ignored and do not take a slot in the three-fill window.
		if (result !is AdCallResult.Fill) {
			return
		}

		// A fill without a price leaves the under-floor state unchanged. A price equal to the
		// request never sets underFloor, but while it is set that price restarts the streak.
		result.price?.let {
			if (it < requestedPrice) {
				underFloor = true
				aboveFloorStreak = 0
			} else if (underFloor) {
				if (it > requestedPrice) {
					++aboveFloorStreak
					if (aboveFloorStreak >= 3) {
						underFloor = false
						aboveFloorStreak = 0
					}
				} else {
					aboveFloorStreak = 0
				}
			}
		}

		if (recentPricePresent.size == 3) {
			recentPricePresent.removeFirst()
		}
		recentPricePresent.addLast(isInformative(requestedPrice, result.price))
		// This is false until three fills are recorded. Example: three fills priced exactly at the
		// request make it true.
		sparsePrice = recentPricePresent.size == 3 && !recentPricePresent.any { it }
	}
}
