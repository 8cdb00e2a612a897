/*
 * Defines three banner sizes: a fixed 320 by 50 dp size, an anchored adaptive size and an inline
 * adaptive size. Only the anchored size checks its width.
 */
package com.elvelin.inventory.api.a11

/**
 * Banner-size specialization of the shared [A11ModalAdSize] type.
 */
sealed interface A11BannerAdSize : A11ModalAdSize {
    data object Standard : A11BannerAdSize {
        const val WIDTH_DP = 320
        const val HEIGHT_DP = 50
    }

    data class AnchoredAdaptive(
        val widthDp: Int? = null,
    ) : A11BannerAdSize {
        init {
            // A null width is allowed; a zero or negative width throws IllegalArgumentException at
            // construction.
            require(widthDp == null || widthDp > 0) { "widthDp must be > 0 when provided" }
        }
    }

    data class InlineAdaptive(
        val widthDp: Int? = null,
        val maxHeightDp: Int? = null,
    ) : A11BannerAdSize
}
