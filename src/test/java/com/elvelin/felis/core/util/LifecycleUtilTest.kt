/*
 * Tests the lifecycle helpers: waitForState suspending until a lifecycle reaches a state or
 * failing when it is destroyed first, addOnDestroyedCallback, and ActivityCache keeping one value
 * per activity. The coroutines run on Dispatchers.Main, which under Robolectric only makes
 * progress when the main looper is idled, so idle() follows each step.
 */
package com.elvelin.felis.core.util

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleUtilTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun waitForStateReturnsOnceTheStateIsReached() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        var reached = false
        CoroutineScope(Dispatchers.Main).launch {
            controller.get().waitForState(Lifecycle.State.STARTED)
            reached = true
        }
        idle()
        // After create the activity is only CREATED, so the coroutine is still suspended.
        assertFalse(reached)
        controller.start()
        idle()
        assertTrue(reached)
    }

    @Test
    fun waitForStateFailsWhenTheLifecycleIsDestroyedFirst() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
        var failure: Throwable? = null
        CoroutineScope(Dispatchers.Main).launch {
            try {
                controller.get().lifecycle.waitForState(Lifecycle.State.RESUMED)
            } catch (e: Throwable) {
                failure = e
            }
        }
        idle()
        // Destroying the activity before RESUMED is reached must end the wait with an exception.
        controller.destroy()
        idle()
        // Only the simple class name is compared, so the check holds whatever package the
        // exception is in.
        assertEquals("LifecycleDestroyedException", failure?.javaClass?.simpleName)
    }

    @Test
    fun destroyRunsTheCallbackAndDropsTheCachedValue() {
        val first = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val second = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val cache = ActivityCache<Any>()
        val value = cache.get(first.get()) { Any() }
        assertSame(value, cache.get(first.get()) { Any() })
        // Values are kept per activity instance: the same activity gets its cached value back, and
        // another activity gets a value of its own.
        assertNotSame(value, cache.get(second.get()) { Any() })
        var destroyed = false
        first.get().addOnDestroyedCallback { destroyed = true }
        first.pause().stop().destroy()
        assertTrue(destroyed)
        // After destroy the first activity's entry is gone, so the factory runs again and a new
        // value comes back.
        assertNotSame(value, cache.get(first.get()) { Any() })
    }
}
