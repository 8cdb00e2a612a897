package com.elvelin.inventory.navidad.core.pricediscovery

import java.math.BigDecimal

/**
 * Lightweight state store for PriceDiscovery to cache specific state between activity restarts / app startups.
 */
interface PriceDiscoveryStateStore {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun getBigDecimal(key: String): BigDecimal?
    fun putBigDecimal(key: String, value: BigDecimal)
    fun remove(key: String)

    companion object {
        // Changing this name or any key format below orphans values already persisted under the
        // old one.
        const val PREFS_NAME = "a11_price_discovery_state"

        // Keys for the persisted hybrid price discovery state of an ad unit.
        fun hybridModeKey(adUnitId: String): String = "com.a11.yieldOptimizer.$adUnitId.hybrid.mode"
        // The adUnitId is embedded verbatim, so each ad unit gets its own keys and units never
        // share state.
        fun hybridMuKey(adUnitId: String): String = "com.a11.yieldOptimizer.$adUnitId.hybrid.mu"
        fun hybridLogSigmaKey(adUnitId: String): String = "com.a11.yieldOptimizer.$adUnitId.hybrid.logSigma"
        fun hybridEmaPriceKey(adUnitId: String): String = "com.a11.yieldOptimizer.$adUnitId.hybrid.emaPrice"
        fun hybridNObsKey(adUnitId: String): String = "com.a11.yieldOptimizer.$adUnitId.hybrid.nObs"
        fun hybridHighestFloorKey(adUnitId: String): String = "com.a11.yieldOptimizer.$adUnitId.hybrid.highestFloor"

        // Key for the persisted dynamic price discovery state of an ad unit.
        fun dynamicLastKnownPriceKey(adUnitId: String): String = "com.a11.yieldOptimizer.$adUnitId.dynamic.lastKnownPrice"
    }
}
