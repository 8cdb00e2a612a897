/*
 * Drives one VAST video ad: it owns the player view, and every player event goes through
 * onVideoEvent. That method rebroadcasts the event on the events flow, then forwards it to the
 * tracker, the OM controller and the renderer-level event receiver. Within this class, state goes
 * to VIDEO_PRELOADING in preprocessContentAsync and to VIDEO_SHOWING in showContent. After
 * completion or skip it moves to SHOWING_END_CARD or DONE, and cleanup returns it to INITIALIZED.
 * Until vastEventTracker and vastMediaConfig are both set, onVideoEvent only emits and logs.
 */
package com.elvelin.inventory.renderer.internal.vast.controller

import android.app.Activity
import android.net.Uri
import android.view.View

import com.elvelin.inventory.renderer.api.RendererError
import com.elvelin.inventory.renderer.api.RendererErrorCode
import com.elvelin.inventory.renderer.internal.common.RendererSettings
import com.elvelin.inventory.renderer.internal.vast.events.VastEvent
import com.elvelin.inventory.renderer.internal.vast.events.VastEventReceiver
import com.elvelin.inventory.renderer.internal.vast.om.OMController
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastCreativePicker
import com.elvelin.inventory.renderer.internal.vast.parser.picker.VastMediaConfig
import com.elvelin.inventory.renderer.internal.vast.player.VastVideoPlayerView
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent
import com.elvelin.inventory.renderer.internal.vast.player.events.VastVideoEvent.*
import com.elvelin.inventory.renderer.internal.vast.player.tracker.VastEventTracker
import com.elvelin.inventory.renderer.utils.PlaybackHook
import com.elvelin.inventory.renderer.utils.PlaybackProgressHookScheduler
import com.elvelin.inventory.renderer.utils.intent.UriActionHandler
import com.elvelin.inventory.renderer.utils.logger.RLog
import com.elvelin.inventory.renderer.utils.ui.removeFromParent
import com.iab.omid.library.aurion11.adsession.FriendlyObstructionPurpose

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Builds a video player and tracks video events
 */
internal class VastController(
    private val activity: Activity,
    internal val vastCreativePicker: VastCreativePicker,
    private val omController: OMController?,
    private val rendererSettings: RendererSettings,
    internal val vastEventReceiver: VastEventReceiver,
    private val scope: CoroutineScope,
) {

    /**
     * This class itself writes every value here except VIDEO_PRELOADED.
     */
    enum class State {
        INITIALIZED,
        VIDEO_PRELOADING,
        VIDEO_PRELOADED,
        VIDEO_SHOWING,
        SHOWING_END_CARD,
        DONE,
    }

    /**
     * The flow is internal and mutable so code in the module can write it; outside readers get the
     * read-only view through state.
     */
    internal val _state: MutableStateFlow<State> = MutableStateFlow(State.INITIALIZED)
    val state: StateFlow<State> get() = _state.asStateFlow()

    /**
     * With no replay, only collectors active at emission receive an event. Up to 10 events are
     * buffered; past that, emit suspends its launched coroutine and the event is not dropped.
     */
    val events: MutableSharedFlow<VastVideoEvent> by lazy {
        MutableSharedFlow(
            replay = 0,
            extraBufferCapacity = 10,
            onBufferOverflow = BufferOverflow.SUSPEND
        )
    }

    /**
     * The player is given onVideoEvent as its callback, so all of its events funnel into this
     * controller.
     */
    val rendererView = VastVideoPlayerView(activity, ::onVideoEvent, rendererSettings, scope)

    /**
     * Adds the close button, tagged CLOSE_AD, to the player's own obstructions. If the same view
     * is in both maps, the CLOSE_AD entry wins because the right-hand operand of + overrides. This
     * is read at VIDEO_PLAY, so a close button assigned later is not included.
     */
    private fun friendlyObstructions(): Map<View, FriendlyObstructionPurpose> {
        val internalObstructions = rendererView.friendlyObstructions
        val customObstructions =
            closeButtonView?.let { mapOf(it to FriendlyObstructionPurpose.CLOSE_AD) }

        return internalObstructions + (customObstructions ?: emptyMap())
    }

    var closeButtonView: View? = null

    internal var vastMediaConfig: VastMediaConfig? = null

    internal val endCardController: EndCardController by lazy { EndCardController() }

    internal var vastEventTracker: VastEventTracker? = null

    private val playbackProgressHookScheduler = PlaybackProgressHookScheduler(
        scope = scope,
        hooks = arrayOf(
            PlaybackHook((rendererSettings.enableClickAfter?.inWholeMilliseconds)) {
                rendererView.setClickEnabled(enable = true)
            }
        )
    )

    /**
     * Makes Completed reach the receiver at most once per content load. It is reset in
     * preprocessContentAsync and cleanup.
     */
    private val isCompletedSent = AtomicBoolean(false)

    fun onVideoEvent(event: VastVideoEvent) {
        log("onVideoEvent event=$event")

        // Emission is launched before the checks below, so collectors see every event, even before
        // setup. Because it is launched, it may happen after the handling below.
        scope.launch {
            events.emit(event)
        }

        val vastEventTracker = this@VastController.vastEventTracker ?: run {
            log("onEvent - VastEventTracker not yet initialised")
            return
        }
        val vastMediaConfig = this@VastController.vastMediaConfig ?: run {
            log("onEvent - VastMediaConfig not yet initialised")
            return
        }
        val omController = this@VastController.omController

        when (event) {
            VIDEO_CACHING_STARTED -> Unit
            VIDEO_CACHING_ENDED -> Unit
            VIDEO_PRELOADED -> Unit
            // A preload failure is reported as LoadFailed without notifying the tracker.
            VIDEO_PRELOAD_FAILED -> vastEventReceiver.send(VastEvent.LoadFailed(RendererError(RendererErrorCode.LOAD_FAILED, "VIDEO_PRELOAD_FAILED")))
            VIDEO_PLAY -> {
                playbackProgressHookScheduler.onPlay()
                omController?.configureAndStartAdSession(rendererView.exoPlayerView, friendlyObstructions(), vastMediaConfig)
            }
            VIDEO_SHOWN -> {
                vastEventReceiver.send(VastEvent.Shown)
                vastEventTracker.onVideoShown()
                val duration = rendererView.duration
                val volume = rendererView.getVolume()
                omController?.startMediaAdEvent(duration, volume)
            }
            VIDEO_STARTED -> {
                vastEventTracker.onVideoStarted()
            }

            VIDEO_FIRST_QUARTILE -> {
                vastEventTracker.onVideoFirstQuartile()
                omController?.firstMediaAdEvent()
            }

            VIDEO_MIDPOINT -> {
                vastEventTracker.onVideoMidpoint()
                omController?.midMediaAdEvent()
            }

            VIDEO_THIRD_QUARTILE -> {
                vastEventTracker.onVideoThirdQuartile()
                omController?.thirdMediaAdEvent()
            }

            VIDEO_COMPLETED -> {
                // getAndSet returns the previous value, so only the first completion sends
                // Completed. The tracker, controls, OM and end card steps below still run on every
                // repeat.
                if (isCompletedSent.getAndSet(true).not()) {
                    vastEventReceiver.send(VastEvent.Completed)
                }
                vastEventTracker.onVideoCompleted()
                rendererView.controls.hideVideoControls()
                omController?.completeMediaAdEvent()
                // After completion with no end card, state is left unchanged. After a skip with no
                // end card, state goes to DONE.
                showEndCard(closeIfNotAvailable = false)
            }
            VIDEO_SKIPPED -> {
                vastEventTracker.onVideoSkipped()
                rendererView.controls.hideVideoControls()
                omController?.skippedMediaAdEvent()
                showEndCard(closeIfNotAvailable = true)
            }
            VIDEO_PAUSED -> {
                playbackProgressHookScheduler.onPause()
                vastEventTracker.onVideoPaused()
                omController?.pauseMediaAdEvent()
            }
            VIDEO_RESUMED -> {
                playbackProgressHookScheduler.onPlay()
                vastEventTracker.onVideoResumed()
                omController?.resumeMediaAdEvent()
            }
            VIDEO_MUTED -> {
                vastEventTracker.onVideoMuted()
                val volume = rendererView.getVolume()
                omController?.volumeMediaAdEvent(volume)
            }
            VIDEO_UNMUTED -> {
                vastEventTracker.onVideoUnmuted()
                val volume = rendererView.getVolume()
                omController?.volumeMediaAdEvent(volume)
            }
            VIDEO_CLICKED -> {
                val clickThrough = vastMediaConfig.mediaClickThrough

                // An empty or unparsable URL returns early, so no click is tracked or sent to the
                // receiver.
                if (clickThrough.isNullOrEmpty()) {
                    logW("No click through url present")
                    return
                }

                val uri = kotlin.runCatching { Uri.parse(clickThrough) }.getOrNull()
                if (uri == null) {
                    logW("Malformed click through url: $clickThrough")
                    return
                }

                // The URL is handled first, so tracking, Clicked and the OM click run only after
                // handleUrl returns normally.
                UriActionHandler.handleUrl(activity, uri, rendererSettings.useInlineInstall)
                vastEventTracker.onVideoClicked()
                vastEventReceiver.send(VastEvent.Clicked)
                omController?.clickMediaAdEvent()
            }
            VIDEO_CLOSED -> {
                vastEventTracker.onVideoClosed()
                omController?.finish()
            }
            VIDEO_END_CARD_SHOW -> {
                vastEventTracker.onEndCardShown()
            }
            VIDEO_END_CARD_CLICK -> {
                // An end card click sends the same Clicked event as a video click.
                vastEventReceiver.send(VastEvent.Clicked)
                vastEventTracker.onEndCardClicked()
            }
            VIDEO_END_CARD_CLOSE -> {
                vastEventTracker.onEndCardClosed()
            }
            VIDEO_ERROR -> {
                vastEventTracker.onVideoError()
                // A playback error is reported as ShowFailed, unlike the LoadFailed sent on
                // preload failure.
                vastEventReceiver.send(VastEvent.ShowFailed(error = RendererError(RendererErrorCode.SHOW_FAILED, "VIDEO_ERROR")))
            }
        }
    }

    private fun showEndCard(closeIfNotAvailable: Boolean) {
        // Runs on the Main dispatcher because it loads a view into rendererView before writing
        // state.
        scope.launch(Dispatchers.Main) {
            if (showEndCardIfAvailable()) {
                _state.value = State.SHOWING_END_CARD
            } else if (closeIfNotAvailable) {
                _state.value = State.DONE
            }
        }
    }

    /**
     * Returns false when no end card HTML was produced or the player could not build a view for
     * it. On success, OM is told the end card view is now the main ad view.
     */
    private suspend fun showEndCardIfAvailable(): Boolean {
        val endCard = endCardController.endCardHtml ?: return false
        val endCardView = rendererView.loadEndCard(endCard) ?: return false
        omController?.updateMainAdView(endCardView)
        return true
    }

    /**
     * Preprocesses VAST content asynchronously
     */
    fun preprocessContentAsync(content: String) {
        log("preprocessContentAsync")
        // State and the completion flag change synchronously, before the job is launched, so
        // observers see VIDEO_PRELOADING at once.
        _state.value = State.VIDEO_PRELOADING
        isCompletedSent.set(false)

        scope.launch {
            preprocessContentJob(content, this@VastController)
        }
    }

    /**
     * Detaches [rendererView] from its parent, starts the video and returns the view
     */
    fun showContent(): View {
        log("showContent")
        // The video is started before the view is detached from any old parent and the state is
        // published. The caller is expected to attach the returned view.
        rendererView.onShowVideo()
        rendererView.removeFromParent()
        _state.value = State.VIDEO_SHOWING
        return rendererView
    }

    fun cleanup() {
        log("cleanup")
        // Returns state to INITIALIZED and rearms the one-time Completed report, so new content
        // can be preprocessed.
        _state.value = State.INITIALIZED
        isCompletedSent.set(false)
        rendererView.cleanup()
    }

    private fun log(msg: String) = RLog.d(RLog.Tag.VAST, "[VastController] $msg")

    private fun logW(msg: String) = RLog.w(RLog.Tag.VAST, "[VastController] $msg")

}
