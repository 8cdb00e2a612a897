/*
 * Maps player and end-card callbacks to tracking URLs from a VastMediaConfig and enqueues a GET
 * request for each. Media events look up the config's trackingEventMap and end-card events look up
 * the companion's trackingEventUrls. Clicks, errors and impressions use their own URL lists.
 * Absent or empty lists are logged and skipped, and an exception while enqueuing one URL is logged
 * without stopping the remaining URLs.
 */
package com.elvelin.inventory.renderer.internal.vast.player.tracker

import com.elvelin.inventory.renderer.internal.vast.parser.model.TrackingEvent
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastMediaConfig
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.elvelin.inventory.renderer.utils.networking.Http

internal class VastEventTracker(private val mediaConfig: VastMediaConfig) {
    /**
     * Uses the companion's click list, separate from the media click list used by onVideoClicked.
     */
    fun onEndCardClicked() {
        log("onEndCardClicked")
        fireTrackers(mediaConfig.companion?.companionClickTrackingUrls)
    }

    fun onEndCardClosed() {
        log("onEndCardClosed")
        fireCompanionTrackers(TrackingEvent.CLOSE)
    }

    fun onEndCardShown() {
        log("onEndCardShown")
        // Companion START is sent before CREATIVE_VIEW, the reverse of the media order in
        // onVideoStarted.
        fireCompanionTrackers(TrackingEvent.START)
        fireCompanionTrackers(TrackingEvent.CREATIVE_VIEW)
    }

    fun onVideoClicked() {
        log("onVideoClicked")
        fireTrackers(mediaConfig.mediaClickTracking)
    }

    fun onVideoClosed() {
        log("onVideoClosed")
        fireMediaTrackers(TrackingEvent.CLOSE)
    }

    fun onVideoCompleted() {
        log("onVideoCompleted")
        fireMediaTrackers(TrackingEvent.COMPLETE)
    }

    fun onVideoError() {
        log("onVideoError")
        fireTrackers(mediaConfig.errorUrls)
    }

    fun onVideoFirstQuartile() {
        log("onVideoFirstQuartile")
        fireMediaTrackers(TrackingEvent.FIRST_QUARTILE)
    }

    fun onVideoMidpoint() {
        log("onVideoMidpoint")
        fireMediaTrackers(TrackingEvent.MIDPOINT)
    }

    fun onVideoMuted() {
        log("onVideoMuted")
        fireMediaTrackers(TrackingEvent.MUTE)
    }

    fun onVideoPaused() {
        log("onVideoPaused")
        fireMediaTrackers(TrackingEvent.PAUSE)
    }

    fun onVideoResumed() {
        log("onVideoResumed")
        fireMediaTrackers(TrackingEvent.RESUME)
    }

    fun onVideoShown() {
        log("onVideoShown")
        // Impression URLs are sent when the video is shown, together with the FULLSCREEN media
        // trackers, not on START.
        fireTrackers(mediaConfig.impressionUrls)
        fireMediaTrackers(TrackingEvent.FULLSCREEN)
    }

    fun onVideoSkipped() {
        log("onVideoSkipped")
        fireMediaTrackers(TrackingEvent.SKIP)
    }

    fun onVideoStarted() {
        log("onVideoStarted")
        fireMediaTrackers(TrackingEvent.CREATIVE_VIEW)
        fireMediaTrackers(TrackingEvent.START)
    }

    fun onVideoThirdQuartile() {
        log("onVideoThirdQuartile")
        fireMediaTrackers(TrackingEvent.THIRD_QUARTILE)
    }

    fun onVideoUnmuted() {
        log("onVideoUnmuted")
        fireMediaTrackers(TrackingEvent.UNMUTE)
    }

    /**
     * A missing companion, a missing map or a missing entry each yield an empty list, which
     * fireTrackers logs as having no trackers.
     */
    private fun getCompanionTrackingEvent(event: TrackingEvent): List<String> = mediaConfig.companion?.trackingEventUrls?.get(event).orEmpty()

    /**
     * An event with no entry in trackingEventMap gives an empty list, so firing it sends nothing.
     */
    private fun getMediaTrackingEvent(event: TrackingEvent): List<String> = mediaConfig.trackingEventMap[event].orEmpty()

    private fun fireCompanionTrackers(event: TrackingEvent) = fireTrackers(getCompanionTrackingEvent(event))

    private fun fireMediaTrackers(event: TrackingEvent) = fireTrackers(getMediaTrackingEvent(event))

    /**
     * Accepts a nullable list so config URL lists can be passed in directly; null and empty are
     * handled the same way.
     */
    private fun fireTrackers(urls: List<String>?) {
        if (urls.isNullOrEmpty()) {
            log("No trackers (null/empty)")
            return
        }

        urls.forEach {
            try {
                log("Firing tracker $it")
                Http.enqueueGetRequest(it, null)
            } catch (e: Exception) {
                log("Error firing url = $it", e)
                // Logged only, not rethrown
            }
        }
    }

    private fun log(msg: String, throwable: Throwable? = null) {
        // Every message goes to the VAST debug tag with a class prefix, and the throwable is
        // attached when one is given.
        RLog.d(RLog.Tag.VAST, "[VastEventTracker] $msg", throwable)
    }
}
