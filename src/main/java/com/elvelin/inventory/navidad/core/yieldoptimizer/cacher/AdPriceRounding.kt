package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Rounds ad prices either to cents or to the nearest point of a price ladder.
 */
object AdPriceRounding {

    private const val CENT_SCALE = 2

    /**
     * Must stay sorted by threshold, because stepFor takes the step of the first threshold
     * strictly above the price. For example, 0.97 uses 0.05, 3.47 uses 0.10 and 50 uses 10.
     */
    private val LADDER = listOf(
        BigDecimal("1") to BigDecimal("0.05"),
        BigDecimal("5") to BigDecimal("0.10"),
        BigDecimal("10") to BigDecimal("0.50"),
        BigDecimal("20") to BigDecimal("1"),
        BigDecimal("50") to BigDecimal("5"),
    )

    private val STEP_ABOVE_LADDER = BigDecimal("10");

    private fun stepFor(price: BigDecimal): BigDecimal {
        for ((threshold, step) in LADDER) {
            if (price < threshold) return step
        }
        return STEP_ABOVE_LADDER
    }

    /**
     * Rounds [price] taking the publisher [floorPrice] into account: when
     * [floorPrice] is strictly greater than 0, the price is rounded to cents;
     * otherwise it snaps to the nearest price point.
     */
    fun roundForFloor(price: BigDecimal, floorPrice: BigDecimal): BigDecimal =
        if (floorPrice.signum() > 0) roundToCent(price) else roundToPricePoint(price)

    /** Cents precision — used when a publisher floor is in place. */
    fun roundToCent(price: BigDecimal): BigDecimal =
        price.setScale(CENT_SCALE, RoundingMode.HALF_UP)

    /** Nearest price-point ladder — used when no floor constrains the price. */
    fun roundToPricePoint(price: BigDecimal): BigDecimal {
        val step = stepFor(price)
        // The quotient rounds half-up to a whole number of steps, e.g. 3.47 / 0.10 = 34.7 → 35 →
        // 3.50. Any price below 0.025 rounds to 0.00.
        return price.divide(step, 0, RoundingMode.HALF_UP)
            .multiply(step)
            .setScale(CENT_SCALE, RoundingMode.HALF_UP)
    }
}
