/*
 * Runs the delegate once, on ON_DESTROY; an owner that is already destroyed never dispatches it.
 */
package com.elvelin.felis.core.util

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

fun LifecycleOwner.addOnDestroyedCallback(delegate: () -> Unit) {
    lifecycle.addObserver(object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            delegate()
        }
    })
}
