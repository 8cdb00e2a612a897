package com.elvelin.inventory.navidad.core.common

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Utility class for helper functions related to floating point 64bit [Double] numbers
 */
object DoubleFormatting {
  /**
   * Round revenue to 6 decimal places (HALF_DOWN) and remove any trailing zeros
   */
  fun Double.parseRevenueString(): String {
    // BigDecimal(Double) takes the exact binary value, then trims it to 6 places, so 0.1 gives
    // "0.1". toPlainString avoids the exponent form that stripTrailingZeros gives, so 10.0 gives
    // "10", not "1E+1".
    return BigDecimal(this)
      .setScale(REVENUE_SCALE, RoundingMode.HALF_DOWN)
      .stripTrailingZeros()
      .toPlainString()
  }

  /**
   * Format this value as a string
   *
   * Target precision: leave 4 decimal places if available
   * Discarded places are rounded with HALF_DOWN
   */
  fun Double.parseToDefaultScale(): String {
    // Zero, including -0.0, returns "0.0". A nonzero whole number formats with no decimals, so 2.0
    // gives "2".
    return if (this == 0.0) {
      "0.0"
    } else {
      // Locale.ENGLISH keeps '.' as the separator whatever the device locale. 1.23456 gives
      // "1.2346".
      val formatter = DecimalFormat("0.####", DecimalFormatSymbols(Locale.ENGLISH))
      formatter.roundingMode = RoundingMode.HALF_DOWN
      formatter.format(this)
    }
  }

  /**
   * Format this value as a string
   *
   * Target precision: leave 10 decimal places if available
   * Discarded places are rounded with HALF_DOWN
   */
  fun Double.parseToHighPrecision(): String {
    return if (this == 0.0) {
      "0.0"
    } else {
      val formatter = DecimalFormat("0.##########", DecimalFormatSymbols(Locale.ENGLISH))
      formatter.roundingMode = RoundingMode.HALF_DOWN
      formatter.format(this)
    }
  }

  /**
   * Remove scientific notation from any given Double value
   *
   * Based on the value's [Double.toString] representation
   */
  fun Double.parseToNonScientificNotation(): String {
    // Not rounded. It keeps the toString digits, so 1.0E-5 gives "0.000010".
    return BigDecimal(this.toString()).toPlainString()
  }

  private const val REVENUE_SCALE = 6
}
