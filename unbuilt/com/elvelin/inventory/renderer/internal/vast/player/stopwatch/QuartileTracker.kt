/*
 * Polls an ExoPlayer every 100 ms on the main dispatcher while the tracking job is active. On each
 * poll it reports the remaining whole seconds and fires each quartile event once, as playback
 * passes that quartile's percentage. Fired quartiles are removed from the pending list, so
 * restarting tracking carries on from the next unfired one.
 */
package com.elvelin.inventory.renderer.internal.vast.player.stopwatch

import androidx.media3.exoplayer.ExoPlayer

import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Duration.Companion.milliseconds

internal class QuartileTracker(
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val onQuartileReached: (VastVideoEvent) -> Unit,
    private val onProgressUpdate: ((Int) -> Unit)? = null
) {
    private var trackerJob: Job? = null
    /**
     * Sorting ascending makes firstOrNull pick the lowest passed quartile; only one fires per
     * tick, so a seek past several fires them on successive ticks.
     */
    private val pendingQuartiles = VideoQuartile.entries
        .sortedBy { it.percentage }
        .toMutableList()

    private suspend fun trackQuartiles() {
        while (trackerJob?.isActive == true) {
            val duration = exoPlayer.duration
            val currentPosition = exoPlayer.currentPosition


            // Remaining time, e.g. duration 20000 ms and position 5000 ms report 15.
            onProgressUpdate?.invoke((duration - currentPosition).milliseconds.inWholeSeconds.toInt())

            // Integer percent, e.g. 5000 * 100 / 20000 = 25.
            val percentPlayed = (currentPosition * 100 / duration).toInt()

            pendingQuartiles.firstOrNull { percentPlayed >= it.percentage }?.let {
                it.event?.let(onQuartileReached)
                pendingQuartiles.remove(it)
            }

            delay(100.milliseconds)
        }
    }

    fun startTracking() {
        trackerJob?.cancel()
        trackerJob = scope.launch(Dispatchers.Main) { trackQuartiles() }
    }

    fun stopTracking() {
        trackerJob?.cancel()
    }
}
