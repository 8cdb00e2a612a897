/*
 * Holds the two adapter start-up modes and parses configuration text into one of them, falling
 * back to EAGER rather than failing.
 */
package com.elvelin.inventory.navidad.o7.config

import com.squareup.moshi.JsonClass

/**
 * Defines when an adapter is initialized.
 */
@JsonClass(generateAdapter = false)
enum class AdapterInitType {
    /**
     * Initialize all adapters up front (default)
     */
    EAGER,

    /**
     * Initialize adapters only when first used
     */
    LAZY;

    companion object {
        /**
         * Safely converts a string to AdapterInitType, defaulting to EAGER if invalid
         */
        fun fromString(value: String?): AdapterInitType {
            // Compares names case-insensitively, so "lazy" gives LAZY, while null, empty or
            // unknown text matches no entry.
            return entries.find { it.name.equals(value, ignoreCase = true) }
                ?: EAGER // Default value
        }
    }
}
