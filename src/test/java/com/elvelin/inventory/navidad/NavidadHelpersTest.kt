/*
 * Pins down the expected outputs of small helpers used across the inventory code: number-to-text
 * formatting, ad price rounding, standard normal distribution math, per-ad-unit state store keys,
 * adapter init type parsing and duration log text. Each test calls pure functions or lookups, so
 * no state is shared between tests and they can run in any order.
 */
package com.elvelin.inventory.navidad

import com.elvelin.inventory.navidad.core.common.DoubleFormatting.parseRevenueString
import com.elvelin.inventory.navidad.core.common.DoubleFormatting.parseToDefaultScale
import com.elvelin.inventory.navidad.core.common.DoubleFormatting.parseToHighPrecision
import com.elvelin.inventory.navidad.core.common.DoubleFormatting.parseToNonScientificNotation
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.NormalMath
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdPriceRounding
import com.elvelin.inventory.navidad.core.yieldoptimizer.toLogString
import com.elvelin.inventory.navidad.o7.config.AdapterInitType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigDecimal
import kotlin.math.exp
import kotlin.math.ln
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

class NavidadHelpersTest {

    @Test
    fun doublesFormatInTheirFourWays() {
        assertEquals("10", 10.0.parseRevenueString())
        // 0.1234567 keeps six decimals with the seventh digit rounding the sixth up, while a whole
        // 10.0 prints with no decimal point.
        assertEquals("0.123457", 0.1234567.parseRevenueString())
        assertEquals("1.2346", 1.23456.parseToDefaultScale())
        // Zero gives "0.0" rather than four zeros, so it does not follow the four-decimal rule
        // seen just above.
        assertEquals("0.0", 0.0.parseToDefaultScale())
        assertEquals("0.0000000001", 1.0E-10.parseToHighPrecision())
        assertEquals("0.000010", 1.0E-5.parseToNonScientificNotation())
    }

    @Test
    fun pricesRoundToCentsUnderAFloorAndToTheLadderWithout() {
        // With a nonzero floor the price is rounded to cents; with a zero floor it moves to a
        // ladder step, down for 0.97 and up for 57, always at scale 2.
        assertEquals(BigDecimal("3.47"), AdPriceRounding.roundForFloor(BigDecimal("3.4655"), BigDecimal("1")))
        assertEquals(BigDecimal("3.50"), AdPriceRounding.roundForFloor(BigDecimal("3.47"), BigDecimal.ZERO))
        assertEquals(BigDecimal("0.95"), AdPriceRounding.roundForFloor(BigDecimal("0.97"), BigDecimal.ZERO))
        assertEquals(BigDecimal("60.00"), AdPriceRounding.roundForFloor(BigDecimal("57"), BigDecimal.ZERO))
    }

    @Test
    fun normalMathMatchesTheNormalDistribution() {
        // With weight 0.5 the result is the plain mean, so this case does not show which of the
        // first two arguments gets the weight.
        assertEquals(2.5, NormalMath.ema(2.0, 3.0, 0.5), 1e-12)
        // Both ends are included, so the step is (1 - 0) / (5 - 1) = 0.25; a count of 1 gives just
        // the start, avoiding a division by n - 1 = 0.
        assertEquals(listOf(0.0, 0.25, 0.5, 0.75, 1.0), NormalMath.linspace(0.0, 1.0, 5))
        assertEquals(listOf(3.0), NormalMath.linspace(3.0, 9.0, 1))
        // Standard normal log density at x = 1: -ln(sqrt(2 pi)) - 1²/2.
        assertEquals(-ln(Math.sqrt(2 * Math.PI)) - 0.5, NormalMath.logPdf(1.0), 1e-12)
        assertEquals(ln(0.5), NormalMath.logCdf(0.0), 1e-12)
        assertEquals(0.8413447460685429, exp(NormalMath.logCdf(1.0)), 1e-9)
        // erfc in its three regimes and for a negative argument
        assertEquals(0.7772974107895215, NormalMath.erfc(0.2), 1e-12)
        assertEquals(0.004677734981047266, NormalMath.erfc(2.0), 1e-12)
        // The tolerance shrinks to 1e-18 because the value itself is about 1.5e-8.
        assertEquals(1.541725790028002e-8, NormalMath.erfc(4.0), 1e-18)
        // Reflection rule erfc(-x) = 2 - erfc(x).
        assertEquals(2.0 - 0.004677734981047266, NormalMath.erfc(-2.0), 1e-12)
        // A round trip through the inverse CDF and back, covering both tails and the centre.
        for (p in listOf(0.001, 0.3, 0.5, 0.99)) {
            assertEquals(p, exp(NormalMath.logCdf(NormalMath.ppf(p))), 1e-9)
        }
        // Probabilities 0 and 1 would map to infinite quantiles, so both ends are rejected.
        assertThrows(IllegalArgumentException::class.java) { NormalMath.ppf(1.0) }
        assertThrows(IllegalArgumentException::class.java) { NormalMath.ppf(0.0) }
    }

    @Test
    fun stateKeysNameTheirAdUnit() {
        assertEquals("com.a11.yieldOptimizer.unit-1.hybrid.mu", PriceDiscoveryStateStore.hybridMuKey("unit-1"))
        assertEquals(
            "com.a11.yieldOptimizer.unit-1.dynamic.lastKnownPrice",
            PriceDiscoveryStateStore.dynamicLastKnownPriceKey("unit-1"),
        )
    }

    @Test
    fun adapterInitTypeParsesAnyCaseAndFallsBackToEager() {
        // Lower-case "lazy" still matches, while unknown text and null both fall back to EAGER.
        assertEquals(AdapterInitType.LAZY, AdapterInitType.fromString("lazy"))
        assertEquals(AdapterInitType.EAGER, AdapterInitType.fromString("soon"))
        assertEquals(AdapterInitType.EAGER, AdapterInitType.fromString(null))
    }

    @Test
    fun durationsLogInWholeSeconds() {
        // 5400 ms, which is 5.4 seconds, shows as "5s", with no fractional part.
        assertEquals("5s", 5400.milliseconds.toLogString())
        // Works on a null Duration, printing the text "null".
        assertEquals("null", (null as Duration?).toLogString())
    }
}
