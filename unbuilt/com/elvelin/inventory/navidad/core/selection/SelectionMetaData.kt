/*
 * Records which mediation stack each ad unit uses, based on its adapters' provider ids, in a map
 * shared for the object's lifetime.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter

object SelectionMetaData {

    fun checkCurrentMediation(adAdapters: List<AdAdapter>, adUnit: AdUnits) {
        // LevelPlay is checked first, and the matching is by substring; ad units with neither
        // match are set to O7.
        selectionMediationTypes[adUnit] = when {
            adAdapters.any { it.adProviderId.contains("levelplay") } -> MediationType.LEVELPLAY
            adAdapters.any { it.adProviderId.contains("max") } -> MediationType.MAX
            else -> MediationType.O7
        }
    }

    val selectionMediationTypes: MutableMap<AdUnits, MediationType> by lazy { mutableMapOf<AdUnits, MediationType>() }
}
