/*
 * Keeps an in-memory count of timeouts per ad unit and reports it for one unit or summed over all
 * units of an ad type.
 */
package com.elvelin.inventory.navidad.o7.services

import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits

internal object NavidadStatisticsReport {
    private val timeoutsPerAdUnit by lazy { mutableMapOf<AdUnits, Int>() }

    fun getTimeoutsPerAdType(adType: AdTypes) = timeoutsPerAdUnit.toMap().filter { (key, _) ->
        key.type == adType
    }.values.sum()

    fun getTimeoutsPerAdUnit(adUnit: AdUnits) = timeoutsPerAdUnit.toMap()[adUnit] ?: 0

    fun increaseTimeout(adUnit: AdUnits) {
        // An unseen unit starts at 1.
        timeoutsPerAdUnit[adUnit] = timeoutsPerAdUnit[adUnit]?.plus(1) ?: 1
    }
}
