package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import java.math.BigDecimal
import kotlin.time.Duration
import kotlin.time.Duration.Companion.ZERO

/**
 * Cacher configuration for price-discovery background automation.
 *
 * @property adCalls Ad calls that are executed by the cacher.
 * - Must not be empty.
 * - Every [AdCall.loadTimeout] must be greater than zero.
 *
 * @property maxConcurrentAdCalls Maximum number of ad calls allowed to run in parallel.
 * - Must be >= 1.
 *
 * @property timeoutGrace Grace period for ad-call timeouts.
 *
 * @property notificationTimeout Optional notification timeout; `null` when unset.
 *
 * @property adCacheCapacity Number of ad objects cached per ad call.
 * - Capped at the number of [adCalls] and never below 0.
 *
 * @property noFill No-fill handling.
 * See [NoFillConfig].
 *
 * @property minSettingFloorPriceThreshold Optional minimum floor price threshold. Set to `null` to disable.
 * - Must be >= 0 when set.
 *
 * @property updateOn Which updates are applied for completed ad calls.
 * See [PriceDiscoveryUpdateOn].
 */
class CacherConfiguration(
    val adCalls: List<AdCall>,
    val maxConcurrentAdCalls: Int = 1,
    val timeoutGrace: Duration = ZERO,
    val notificationTimeout: Duration? = null,
    adCacheCapacity: Int = 1,
    val noFill: NoFillConfig = NoFillConfig(),
    val minSettingFloorPriceThreshold: BigDecimal? = null,
    val updateOn: PriceDiscoveryUpdateOn = PriceDiscoveryUpdateOn.BOTH
) {
    /**
     * Capping before flooring keeps the result within 0..adCalls.size, e.g. 5 with 3 ad calls
     * gives 3, and -2 gives 0. This runs before the init checks, so an empty list yields 0 here
     * instead of throwing.
     */
    val adCacheCapacity: Int = adCacheCapacity.coerceAtMost(adCalls.size).coerceAtLeast(0)

    init {
        require(adCalls.isNotEmpty()) { "adCalls must not be empty" }
        require(maxConcurrentAdCalls >= 1) { "maxConcurrentAdCalls must be >= 1" }
        // Strictly greater, so a ZERO or negative load timeout is rejected.
        require(adCalls.all { it.loadTimeout > ZERO }) { "all adCalls must have loadTimeout > 0" }
        // signum accepts zero at any scale, such as 0.00.
        require(minSettingFloorPriceThreshold == null || minSettingFloorPriceThreshold.signum() >= 0) {
            "minSettingFloorPriceThreshold must be >= 0"
        }
    }
}
