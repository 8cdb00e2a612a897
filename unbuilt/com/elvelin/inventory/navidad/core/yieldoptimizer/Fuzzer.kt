/*
 * Perturbs a Double with random noise held inside a band proportional to its magnitude. Each
 * public method checks its parameters, gets the band from bounds, then draws inside it, either
 * uniformly or through truncatedStandardNormal, which inverts NormalMath.cdf between two z limits.
 * The normal-based results pass through coerceIn, so an infinite or edge-rounded draw still lands
 * in the band. Draws use the default kotlin.random.Random.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.NormalMath
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.random.Random

/**
 * Bounded random noise around a value.
 *
 * Every source draws within [value - lower * |value|, value + upper * |value|] of the input
 * value. Degenerate inputs (negative or non-finite percents, non-positive or non-finite
 * sigma) return the input unchanged and log an error; a degenerate band returns the input
 * unchanged.
 */
internal object Fuzzer {

    private fun logInternalE(log: String) = YoLog.e("Fuzzer", log)

    // Finite bounds around value; null means the range is degenerate (inverted after
    // overflow or vanishing rounding): nothing to draw within, callers return unchanged.
    private fun bounds(value: Double, lower: Double, upper: Double): Pair<Double, Double>? {
        // The spread is |value|, so a value of 0 gives a zero-width band and null. Example: value
        // -10, lower 0.2, upper 0.1 gives [-12, -9].
        val spread = abs(value)
        val low = value - lower * spread
        val high = value + upper * spread
        // Rejects an infinite width, as when value times percent overflows, and NaN input, whose
        // width is not finite.
        return (low to high).takeIf { (it.second - it.first).isFinite() && it.second > it.first }
    }

    // Uniform draw in (0, 1).
    private fun openUnit(): Double {
        var u = Random.nextDouble()
        // Random.nextDouble draws from [0, 1), so only an exact 0 is redrawn.
        while (u <= 0.0) u = Random.nextDouble()
        return u
    }
    /**
     * Zero is accepted. A maxPercent of 0 gives a zero-width band, so the value comes back
     * unchanged with no error logged.
     */
    private fun validPercent(percent: Double, name: String): Boolean =
        (percent.isFinite() && percent >= 0.0).also {
            if (!it) logInternalE("$name must be a finite fraction >= 0, got $percent; returning input unchanged")
        }
    /**
     * normalRelative with value 0 or sigmaPercent 0 arrives here with sigma 0, so the value is
     * returned unchanged and an error is logged.
     */
    private fun validSigma(sigma: Double): Boolean =
        (sigma.isFinite() && sigma > 0.0).also {
            if (!it) logInternalE("sigma must be finite and > 0, got $sigma; returning input unchanged")
        }

    /**
     * Multiplicative log-normal noise: value * exp(sigma * z), with z a standard normal
     * truncated to [ln(1 - maxPercent), ln(1 + maxPercent)] / sigma (no lower bound when
     * maxPercent >= 1), clamped to +/- maxPercent of the input value.
     */
    fun logNormal(value: Double, sigma: Double, maxPercent: Double): Double =
        if (!validPercent(maxPercent, "maxPercent") || !validSigma(sigma)) value
        else bounds(value, maxPercent, maxPercent)?.let { (low, high) ->
            val zHigh = ln(1.0 + maxPercent) / sigma
            // At maxPercent >= 1, ln(1 - maxPercent) is infinite or undefined, so the low side is
            // left open and coerceIn supplies the bound. Example: maxPercent 0.2 and sigma 0.1
            // give z in [-2.23, 1.82], a factor between 0.8 and 1.2.
            val zLow = if (maxPercent >= 1.0) Double.NEGATIVE_INFINITY else ln(1.0 - maxPercent) / sigma
            (value * exp(sigma * truncatedStandardNormal(zLow, zHigh))).coerceIn(low, high)
        } ?: value

    // Additive normal noise with an absolute sigma, truncated to +/- maxPercent of the
    // input value.
    fun normal(value: Double, sigma: Double, maxPercent: Double): Double =
        if (!validPercent(maxPercent, "maxPercent") || !validSigma(sigma)) value
        else bounds(value, maxPercent, maxPercent)?.let { (low, high) ->
            (value + sigma * truncatedStandardNormal((low - value) / sigma, (high - value) / sigma))
                .coerceIn(low, high)
        } ?: value

    /** [normal] with sigma expressed as a fraction of the input value. */
    fun normalRelative(value: Double, sigmaPercent: Double, maxPercent: Double): Double =
        if (!validPercent(sigmaPercent, "sigmaPercent")) value
        else normal(value, abs(value) * sigmaPercent, maxPercent)

    // Inverse-CDF draw of z ~ N(0, 1) truncated to (zLow, zHigh); a draw that saturates the
    // CDF maps to the corresponding infinity.
    private fun truncatedStandardNormal(zLow: Double, zHigh: Double): Double {
        // openUnit keeps p strictly between pLow and pHigh, up to rounding. In normal, value 100,
        // sigma 5 and maxPercent 0.1 give the band [90, 110] and z limits of -2 and 2.
        val pLow = NormalMath.cdf(zLow); val pHigh = NormalMath.cdf(zHigh)
        val p = pLow + openUnit() * (pHigh - pLow)
        return when {
            // Far-tail limits can round p to 0 or 1. The resulting infinity is clamped by coerceIn
            // in the callers; in logNormal a negative infinity first becomes exp(-inf) = 0.
            p <= 0.0 -> Double.NEGATIVE_INFINITY
            p >= 1.0 -> Double.POSITIVE_INFINITY
            else -> NormalMath.ppf(p)
        }
    }

    /** Uniform across +/- [percent] of the input value. */
    fun uniform(value: Double, percent: Double): Double =
        uniformRange(value, percent, percent)

    /** Uniform across [value - lowerPercent * |value|, value + upperPercent * |value|]. */
    fun uniformRange(value: Double, lowerPercent: Double, upperPercent: Double): Double =
        if (!validPercent(lowerPercent, "lowerPercent") || !validPercent(upperPercent, "upperPercent")) value
        else bounds(value, lowerPercent, upperPercent)?.let { (low, high) ->
            Random.nextDouble(low, high)
        } ?: value
}
