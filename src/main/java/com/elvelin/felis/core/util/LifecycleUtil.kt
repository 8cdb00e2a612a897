/*
 * Suspends until the lifecycle reaches at least the given state, returning at once if it already
 * has.
 */
package com.elvelin.felis.core.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.withStateAtLeast

suspend fun Lifecycle.waitForState(state: Lifecycle.State) {
    withStateAtLeast(state) {}
}

suspend fun LifecycleOwner.waitForState(state: Lifecycle.State) {
    lifecycle.withStateAtLeast(state) {}
}
