package com.elvelin.inventory.navidad.core.selection

import android.app.Activity
import com.elvelin.inventory.api.O7AdsLoadCallback
import com.elvelin.inventory.navidad.core.display.AdShowLifecycleListener

/**
 * Implementations also receive ad show lifecycle callbacks.
 */
interface AdSelectorController : AdShowLifecycleListener {

    /**
     * Blocking variant of [startSelection].
     */
    @Deprecated(
        "Legacy unit test support. Remove usage wherever  possible.",
        ReplaceWith("startSelection()")
    )
    /**
     * The calling thread waits for the selection, so interruption surfaces as
     * InterruptedException. The suspending startSelection is the replacement.
     */
    @Throws(InterruptedException::class)
    fun startSelectionBlocking(activity: Activity, listener: O7AdsLoadCallback)

    /**
     * Starts the ad selection process and reports the result to [listener].
     */
    suspend fun startSelection(activity: Activity, listener: O7AdsLoadCallback)

    /**
     * Same as [startSelection], but waits until the app is in the started state
     * before invoking.
     */
    suspend fun startSelectionWhenAppInStartedState(activity: Activity, listener: O7AdsLoadCallback)

    /**
     * Sets new instance of the Activity used by this object in most calls.
     */
    fun setActivity(activity: Activity)

    /**
     * Set the global custom parameters. Does nothing by default.
     */
    fun setCustomParameters(customParameters: Map<String, Any?>?) {}
}
