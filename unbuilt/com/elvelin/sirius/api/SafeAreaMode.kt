/*
 * Models safe-area handling as a closed set: two stateless singletons, and a manual mode carrying
 * explicit insets plus an optional window size.
 */
package com.elvelin.sirius.api

/**
 * Represents the safe area mode for the application
 */
sealed class SafeAreaMode {
    /**
     * No safe area handling
     */
    object None : SafeAreaMode() {
        /**
         * Gives a plain, fixed name instead of the default object text.
         */
        override fun toString(): String = "None"
    }

    /**
     * Automatic safe area detection
     */
    object Auto : SafeAreaMode() {
        override fun toString(): String = "Auto"
    }

    /**
     * Manual safe area insets with an optional window size
     */
    data class Manual @JvmOverloads constructor(
        val insets: SafeAreaInsets,
        val window: WindowSize? = null
    ) : SafeAreaMode()
}
