package com.elvelin.inventory.navidad.core.pricediscovery.hybrid

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * Numerically stable normal statistics for price integration
 */
object NormalMath {

    /** ln(sqrt(2π)) — precomputed to avoid transcendental evaluation. */
    private const val LN_SQRT_2PI = 0.9189385332046727

    /** sqrt(2π) — precomputed for the refinement step in [ppf]. */
    private const val SQRT_2PI = 2.5066282746310002

    /** sqrt(2) — precomputed for CDF argument scaling. */
    private const val SQRT_2 = 1.4142135623730951

    /** 1/sqrt(π) — precomputed for the erfc tail regime. */
    private const val ONE_OVER_SQRT_PI = 0.5641895835477563

    /** erf coefficients for |x| ≤ 0.46875. */
    private val ERF_A = doubleArrayOf(
        3.1611237438705655, 113.86415415105016,
        377.485237685302, 3209.3775891384694,
        0.18577770618460315
    )
    /**
     * Paired with ERF_A in erfc. The denominator's leading coefficient is an implicit 1, so this
     * array holds one term fewer than ERF_A.
     */
    private val ERF_B = doubleArrayOf(
        23.601290952344122, 244.02463793444417,
        1282.6165260773723, 2844.236833439171
    )

    /** erfc coefficients for |x| ∈ (0.46875, 4.0]. */
    private val ERFC_C = doubleArrayOf(
        0.5641884969886701, 8.883149794388377,
        66.11919063714163, 298.6351381974001,
        881.952221241769, 1712.0476126340707,
        2051.0783778260716, 1230.3393547979972,
        2.1531153547440383e-08
    )
    private val ERFC_D = doubleArrayOf(
        15.744926110709835, 117.6939508913125,
        537.1811018620099, 1621.3895745666903,
        3290.7992357334597, 4362.619090143247,
        3439.3676741437216, 1230.3393548037495
    )

    /** erfc coefficients for |x| > 4.0. */
    private val ERFC_P = doubleArrayOf(
        0.30532663496123236, 0.36034489994980445,
        0.12578172611122926, 0.016083785148742275,
        0.0006587491615298378, 0.016315387137302097
    )
    private val ERFC_Q = doubleArrayOf(
        2.568520192289822, 1.8729528499234604,
        0.5279051029514285, 0.06051834131244132,
        0.0023352049762686918
    )

    /** Rational approximation coefficients for the inverse CDF. */
    private val PPF_A = doubleArrayOf(
        -39.69683028665376,
        220.9460984245205,
        -275.9285104469687,
        138.357751867269,
        -30.66479806614716,
        2.506628277459239
    )
    /**
     * Used with PPF_A only for the central region of ppf. The denominator's constant term is the
     * literal 1.0 there.
     */
    private val PPF_B = doubleArrayOf(
        -54.47609879822406,
        161.5858368580409,
        -155.6989798598866,
        66.80131188771972,
        -13.28068155288572
    )
    /**
     * Shared by both tails of ppf. The upper tail flips the sign of the same ratio.
     */
    private val PPF_C = doubleArrayOf(
        -0.007784894002430293,
        -0.3223964580411365,
        -2.400758277161838,
        -2.549732539343734,
        4.374664141464968,
        2.938163982698783
    )
    private val PPF_D = doubleArrayOf(
        0.007784695709041462,
        0.3224671290700398,
        2.445134137142996,
        3.754408661907416
    )

    /**
     * p' = alpha * newEstimate + (1 - alpha) * currentEstimate
     */
    fun ema(current: Double, newEstimate: Double, alpha: Double): Double =
        newEstimate * alpha + (1.0 - alpha) * current

    /**
     * Creates an evenly spaced sequence of [n] points from [start] to [end] inclusive.
     * Returns [start] for single-element sequences.
     */
    fun linspace(start: Double, end: Double, n: Int): List<Double> {
        // Avoids dividing by zero in (n - 1). n = 0 yields an empty list and a negative n throws.
        // Example: (0, 1, 5) gives step 0.25 and points 0, 0.25, 0.5, 0.75, 1.0.
        if (n == 1) return listOf(start)
        val step = (end - start) / (n - 1)
        return List(n) { i -> start + i * step }
    }

    /**
     * Standard Normal Log PDF
     * φ(z) = 1/sqrt(2π) * exp(-z²/2)
     */
    fun logPdf(z: Double): Double =
        -LN_SQRT_2PI - 0.5 * z*z

    /**
     * Standard Normal Log CDF
     *
     * Uses the erfc-based identity `Φ(z) = 0.5 * erfc(-z / sqrt(2))`,
     * then takes the log.
     */
    fun logCdf(z: Double): Double {
        // For large negative z, erfc underflows to 0 and the result is negative infinity.
        return ln(0.5) + ln(erfc(-z / SQRT_2))
    }

    /**
     * Complementary error function erfc(x) = 1 - erf(x).
     *
     * Uses rational approximations in three regimes for |x|:
     * - |x| ≤ 0.46875: use a rational approximation to erf(x) directly,
     * then erfc(x) = 1 - erf(x).
     * - 0.46875 < |x| ≤ 4.0: use rational form on erfc(x) scaled by exp(-x²).
     * - |x| > 4.0: use asymptotic-like rational form on erfc(x) scaled by exp(-x²).
     *
     * For x < 0 we use the identity erfc(-x) = 2 - erfc(x).
     */
    fun erfc(x: Double): Double {
        val ax = abs(x)
        if (ax <= 0.46875) {
            // Near-zero regime: erf(x) ≈ x * P(x²) / Q(x²)
            val x2 = if (ax > 1.11e-16) ax * ax else 0.0
            // Horner form with ERF_A[4] as the leading term. Below |x| = 1.11e-16, x² is taken as
            // 0, so erf reduces to x * ERF_A[3] / ERF_B[3].
            var xnum = ERF_A[4] * x2
            var xden = x2
            for (i in 0..2) {
                xnum = (xnum + ERF_A[i]) * x2
                xden = (xden + ERF_B[i]) * x2
            }
            // Uses the signed x, so erf stays odd and negative x needs no reflection here.
            val erfXs = x * (xnum + ERF_A[3]) / (xden + ERF_B[3])
            return 1.0 - erfXs
        }
        val xm: Double
        if (ax <= 4.0) {
            // Intermediate regime: rational form on erfc(|x|) * exp(-x²)
            var xnum = ERFC_C[8] * ax
            var xden = ax
            for (i in 0..6) {
                xnum = (xnum + ERFC_C[i]) * ax
                xden = (xden + ERFC_D[i]) * ax
            }
            xm = (xnum + ERFC_C[7]) / (xden + ERFC_D[7])
        } else {
            // Tail regime: asymptotic rational form in 1/x²
            val x2 = 1.0 / (ax * ax)
            var xnum = ERFC_P[5] * x2
            var xden = x2
            for (i in 0..3) {
                xnum = (xnum + ERFC_P[i]) * x2
                xden = (xden + ERFC_Q[i]) * x2
            }
            val xM = (ONE_OVER_SQRT_PI - x2 * (xnum + ERFC_P[4])
                    / (xden + ERFC_Q[4])) / ax

            // Shift back: evaluate exp(-ax²) with the rounding trick
            val xsq = floor(ax * 16.0) / 16.0
            // xsq is |x| rounded down to a multiple of 1/16, so xsq² is exact and del carries the
            // remainder without cancellation. Example: |x| = 1.3 gives xsq = 1.25 and del = 0.05 *
            // 2.55 = 0.1275, and 1.5625 + 0.1275 = 1.69.
            val del = (ax - xsq) * (ax + xsq)
            xm = exp(-xsq * xsq) * exp(-del) * xM
            // The tail regime returns here, so the shared shift-back below runs only for 0.46875 <
            // |x| ≤ 4.
            return if (x < 0.0) 2.0 - xm else xm
        }
        // x ≤ 4.0 branch continues here with xm from rational form
        // Shift back: evaluate exp(-ax²) with the rounding trick
        val xsq = floor(ax * 16.0) / 16.0
        val del = (ax - xsq) * (ax + xsq)
        val result = exp(-xsq * xsq) * exp(-del) * xm
        return if (x < 0.0) 2.0 - result else result
    }

    /**
     * Inverse of the standard normal CDF (probit function).
     *
     * Uses a piecewise rational approximation, refined by a single Halley
     * step using the closed-form CDF.
     */
    fun ppf(p: Double): Double {
        // Both ends are excluded because each tail takes ln of p or 1 - p.
        require(p > 0.0 && p < 1.0) { "p must be in (0, 1), got $p" }

        // Rational approximation core
        val q: Double
        // The tail cut-offs are symmetric: 0.97575 = 1 - 0.02425.
        if (p < 0.02425) {
            val xq = sqrt(-2.0 * ln(p))
            q = (((((PPF_C[0]*xq + PPF_C[1])*xq + PPF_C[2])*xq + PPF_C[3])*xq + PPF_C[4])*xq + PPF_C[5]) /
                    ((((PPF_D[0]*xq + PPF_D[1])*xq + PPF_D[2])*xq + PPF_D[3])*xq + 1.0)
        } else if (p <= 0.97575) {
            val xq = p - 0.5
            val xr = xq * xq
            q = (((((PPF_A[0]*xr + PPF_A[1])*xr + PPF_A[2])*xr + PPF_A[3])*xr + PPF_A[4])*xr + PPF_A[5])*xq /
                    (((((PPF_B[0]*xr + PPF_B[1])*xr + PPF_B[2])*xr + PPF_B[3])*xr + PPF_B[4])*xr + 1.0)
        } else {
            val xq = sqrt(-2.0 * ln(1.0 - p))
            q = -(((((PPF_C[0]*xq + PPF_C[1])*xq + PPF_C[2])*xq + PPF_C[3])*xq + PPF_C[4])*xq + PPF_C[5]) /
                    ((((PPF_D[0]*xq + PPF_D[1])*xq + PPF_D[2])*xq + PPF_D[3])*xq + 1.0)
        }

        // Halley refinement: solve g(x) = Φ(x) - p using Newton step + Halley cubic correction
        // Newton: x_{k+1} = x_k - g(x_k) / g'(x_k)
        // Halley: x_{k+1} = x_k - [2 g(x_k) g'(x_k)] / [2 g'(x_k)² - g(x_k) g''(x_k)]
        // where g'(x) = ϕ(x) and g''(x) = -x ϕ(x)
        val dp = 0.5 * erfc(-q / SQRT_2) - p   // g(q)
        // φ(q) = exp(-q²/2) / sqrt(2π), so multiplying by its inverse turns g into g / g'.
        val ep = dp * SQRT_2PI * exp(q * q / 2.0) // g(q) / ϕ(q)
        // Halley with g'' = -q φ simplifies to q - u / (1 + q u / 2), where u = g / φ. Only one
        // step is taken.
        return q - ep / (1.0 + q * ep / 2.0)
    }
}
