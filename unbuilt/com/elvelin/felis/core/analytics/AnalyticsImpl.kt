/*
 * Routes analytics calls to one primary tracker and a list of external trackers, both supplied by
 * setTrackers. Primary-tracker events are wrapped as commands and sent through an unbounded
 * channel, so callers never wait on delivery. setTrackers starts the coroutine that drains that
 * channel, and commands sent earlier stay queued until then. External events and parental mode
 * skip the channel and go straight to each external tracker. Raw byte events are first turned into
 * AnalyticsEvent by the legacy mapper.
 */
package com.elvelin.felis.core.analytics

import com.elvelin.felis.base.utils.logger
import com.elvelin.felis.core.analytics.event.AnalyticsEvent
import com.elvelin.felis.core.analytics.event.external.ExternalAnalyticsEvent
import com.elvelin.felis.core.analytics.tracker.AnalyticsTracker
import com.elvelin.felis.core.analytics.tracker.external.ExternalAnalyticsTracker
import com.elvelin.felis.core.analytics.tracker.external.ExternalAnalyticsTrackerRepository
import com.elvelin.felis.core.analytics.tracker.external.ExternalTrackerId
import com.elvelin.felis.core.di.annotation.SingleCoroutineScope
import com.elvelin.felis.core.logger.LogMarker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import javax.inject.Inject

internal class AnalyticsImpl @Inject constructor(
    private val legacyMapper: LegacyAnalyticsEventMapper,
    @SingleCoroutineScope private val defaultScope: CoroutineScope,
    private val externalTrackerRepository: ExternalAnalyticsTrackerRepository,
) : AnalyticsInternal {

    /**
     * Empty until setTrackers, so external events and parental mode before it reach no tracker.
     */
    private var externalTrackerList: List<ExternalAnalyticsTracker> = emptyList()
    /**
     * Null until setTrackers, or when it passed null; in that case drained commands are consumed
     * and dropped.
     */
    private var tracker: AnalyticsTracker? = null
    /**
     * UNLIMITED capacity means send never suspends, so queued commands wait here until a collector
     * exists.
     */
    private val commandsChannel: Channel<Command> = Channel(Channel.UNLIMITED)

    override fun setTrackers(primaryTracker: AnalyticsTracker?, externalTrackerList: List<ExternalAnalyticsTracker>) {
        logger().info(LogMarker.analytics, "Registered event trackers: ${primaryTracker?.javaClass?.simpleName}")
        logger().info(
            LogMarker.analytics,
            "Registered external event trackers: " + externalTrackerList.joinToString { it.javaClass.simpleName }
        )
        tracker = primaryTracker
        this.externalTrackerList = externalTrackerList
        collectEventFlow()
    }

    // Forwards queued commands to the primary tracker
    private fun collectEventFlow() {
        // The tracker is read when each command is received, not when it was sent.
        defaultScope.launch {
            commandsChannel
                .receiveAsFlow()
                .collect { command ->
                    when (command) {
                        is Command.LogEvent -> tracker?.logEvent(command.analyticsEvent)
                        is Command.LogEventIfActive -> tracker?.logEventIfActive(command.analyticsEvent)
                    }
                }
        }
    }

    /**
     * Null before setTrackers or when no external tracker has the Firebase id; otherwise taken
     * from the first one that does.
     */
    override val firebaseAppInstanceId: String?
        get() = externalTrackerList.firstOrNull { it.trackerId == ExternalTrackerId.Firebase }?.firebaseAppInstanceId

    @Deprecated("Error prone, it returns false if config is not loaded yet", ReplaceWith("logEventIfActive(AnalyticsEvent)"))
    override fun isGroupActive(groupId: String): Boolean? =
        tracker?.isGroupActive(groupId)

    override fun logEvent(event: AnalyticsEvent) {
        defaultScope.launch {
            commandsChannel.send(Command.LogEvent(event))
        }
    }

    override fun logEvent(event: ExternalAnalyticsEvent) {
        defaultScope.launch {
            externalTrackerList.forEach {
                it.logEvent(event)
            }

            if (event is ExternalAnalyticsEvent.RewardedVideoImpressionEvent) {
                // For example, if the repository returns 5 and impressionCountList contains 5,
                // every external tracker also gets a count event with 5.
                val impressionCount = externalTrackerRepository.addAndGetVideoImpressionCount()
                if (AnalyticsInternal.impressionCountList.contains(impressionCount)) {
                    externalTrackerList.forEach {
                        it.logEvent(ExternalAnalyticsEvent.RewardedVideoImpressionCountEvent(impressionCount))
                    }
                }
            }
        }
    }

    @Suppress("DuplicatedCode")
    override fun logEvent(event: ByteArray) {
        defaultScope.launch {
            // Kotlin's String(ByteArray) decodes as UTF-8; a null result from the mapper drops the
            // event after an error log.
            val mappedEvent = legacyMapper.mapToAnalyticsEvent(String(event))
            if (mappedEvent != null) {
                commandsChannel.send(Command.LogEvent(mappedEvent))
            } else {
                logger().error("Unable to log event")
            }
        }
    }

    override fun logEventArray(eventArray: Array<ByteArray>) {
        // Each element gets its own launched coroutine through logEvent.
        eventArray.forEach { logEvent(it) }
    }

    override fun logEventIfActive(event: AnalyticsEvent) {
        defaultScope.launch {
            // Queued like logEvent, but the primary tracker decides at delivery whether the
            // event's group is active.
            commandsChannel.send(Command.LogEventIfActive(event))
        }
    }

    override fun onParentalMode(active: Boolean) {
        externalTrackerList.forEach { it.onParentalMode(active) }
    }

    private sealed class Command {
        class LogEvent(val analyticsEvent: AnalyticsEvent) : Command()
        class LogEventIfActive(val analyticsEvent: AnalyticsEvent) : Command()
    }
}
