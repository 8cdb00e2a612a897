/*
 * Builds one value lazily per activity instance and drops it when that activity is destroyed, so
 * repeated calls for one activity reuse the value.
 */
package com.elvelin.felis.core.util

import androidx.activity.ComponentActivity

import java.util.concurrent.ConcurrentHashMap

class ActivityCache<T> {
    private val cache = ConcurrentHashMap<ComponentActivity, Entry<T>>()

    fun get(activity: ComponentActivity, factory: () -> T): T {
        val entry = cache.getOrPut(activity) {
            Entry(factory()).also {
                // Only a newly created entry registers its removal on destroy
                activity.runOnUiThread {
                    activity.addOnDestroyedCallback {
                        cache.remove(activity)
                    }
                }
            }
        }

        return entry.value
    }

    /**
     * The wrapper lets T be nullable, since ConcurrentHashMap rejects null values.
     */
    private class Entry<T>(val value: T)
}
