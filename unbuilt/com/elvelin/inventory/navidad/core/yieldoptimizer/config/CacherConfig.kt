/*
 * Holds the cacher settings that are read from JSON under short keys. Every property has a Kotlin
 * default, so a payload may leave any of them out.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.config

import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.NoFillConfig
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.math.BigDecimal

@JsonClass(generateAdapter = true)
data class CacherConfig(
    @field:Json(name = "mCAC") val maxConcurrentAdCalls: Int = 1,
    @field:Json(name = "tGS") val timeoutGraceSeconds: Int = DEFAULT_TIMEOUT_GRACE_SECONDS,
    @field:Json(name = "aCC") val adCacheCapacity: Int = 1,
    // callback timeout in seconds
    @field:Json(name = "cTS") val callbackTimeoutSeconds: Int? = null,
    @field:Json(name = "sANFE") val sleepAfterNoFillsEpsilon: Int = 3,
    // epsilon parameter
    @field:Json(name = "e") val epsilon: BigDecimal = NoFillConfig.DEFAULT_EPSILON,
    // sleep after no fill generic time to sleep
    @field:Json(name = "sANFG") val sleepAfterNoFillsGeneric: Int = 10,
    // minimum floor price for settings
    @field:Json(name = "mSFPT") val minSettingFloorPriceThreshold: BigDecimal? = null,
    @field:Json(name = "uPDO") val updateOn: String? = null
) {
    companion object {
        /**
         * A compile-time constant used as the default of timeoutGraceSeconds, so a payload without
         * tGS yields 5.
         */
        const val DEFAULT_TIMEOUT_GRACE_SECONDS = 5
    }
}
