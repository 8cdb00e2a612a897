/*
 * Bridges the safe area flow to a plain callback. register starts collecting in the activity's
 * lifecycle scope and forwards each value; unregister cancels that collection so register can be
 * called again.
 */
package com.elvelin.felis.ui.obstructions.util

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.elvelin.felis.ui.obstructions.DisplayObstructions
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Java-friendly safe area subscription utility that collects [DisplayObstructions.safeArea] and invokes [listener].
 */
class JavaSafeAreaListener(
    private val obstructions: DisplayObstructions,
    private val activity: FragmentActivity,
    private val listener: (DisplayObstructions.SafeArea) -> Unit,
) {
    private var activeCollector: Job? = null

    fun register() {
        // Calling register twice without unregister in between throws IllegalStateException.
        check(activeCollector == null)
        activeCollector =
            activity.lifecycleScope.launch { obstructions.safeArea.collect { listener(it) } }
    }

    fun unregister() {
        // Does nothing when not registered.
        activeCollector?.cancel()
        activeCollector = null
    }
}
