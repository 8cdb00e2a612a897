/*
 * Runs a cache of preloaded ads for one ad unit. It picks ad calls through price discovery, loads
 * them with an adapter, keeps filled ads until they expire or are consumed, and reports results to
 * a load callback and to observers. Every public method only posts a CacherMessage to an unlimited
 * channel. One actor coroutine reads the channel in order and calls handle, so all mutable fields
 * are read and written on that coroutine only. Timer jobs, lifecycle events and loader callbacks
 * do not touch that state; they send messages back into the channel, and most handlers end by
 * calling startNewLoad to refill the cache.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer.cacher

import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import com.elvelin.inventory.api.core.AdTypes
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.events.types.AdInfo
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallResult
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryContext
import com.elvelin.inventory.navidad.core.pricediscovery.rawToEcpm
import com.elvelin.inventory.navidad.core.pricediscovery.toLogString
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.toLogString
import java.math.BigDecimal
import java.util.UUID
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * Implemented as an actor (single consumer coroutine on a Channel.UNLIMITED channel). All mutable state (ads,
 * jobs, no-fill streaks, callbacks) lives as private state of this actor.
 *
 * Public API methods are synchronous (non-suspend) and enqueue a [CacherMessage]. Work that needs a reply
 * (e.g. deactivation) carries an `onProcessed` callback.
 */
class AdCacher(
    configuration: CacherConfiguration,
    priceDiscovery: PriceDiscovery,
    private val adLoader: AdLoader,
    private val appLifecycleProvider: AppLifecycleProvider,
    adapterFactories: Map<String, () -> AdAdapter>,
    private val retriever: AdCacheRetriever = SimpleRetriever(),
    private val cachedAdObserver: CachedAdObserver = CachedAdObserver { _, _, _ -> },
    private val purgedAdObserver: PurgedAdObserver = PurgedAdObserver { _, _ -> },
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    parentScope: CoroutineScope,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val adUnit: AdUnits? = null,
) {

    // Replaced only by handleReconfigure. The store is still built once from the adCalls passed to
    // the constructor, and later pools reach it through updatePool.
    private var configuration = configuration

    private var priceDiscovery = priceDiscovery

    private var adapterFactories = adapterFactories

    // Keeps the first 8 characters of a random UUID. It is used only to tell cacher instances
    // apart in log lines.
    private val id = UUID.randomUUID().toString().take(8)

    private val logId = if (adUnit != null) "id=${id}, adUnit=${adUnit}" else "id=${id}"


    // False when adUnit is null. When true, handleCachedAdConsumed treats a consumed ad as shown
    // and does not start a new load.
    private val isFullpageAdUnit = adUnit?.type?.isAnyOf(AdTypes.INTERSTITIAL, AdTypes.REWARDED, AdTypes.SPLASH, AdTypes.HOT_SPLASH) == true

    // The SupervisorJob is a child of the parent's Job, so cancelling the parent cancels every
    // actor, timer and lifecycle coroutine here. A failing child coroutine does not cancel its
    // siblings.
    private val scope =
        CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))

    // Unlimited capacity means trySend from the public methods and callbacks never fails for lack
    // of room. It fails only after handleShutdown closes the channel, and then the message is
    // dropped without an exception.
    internal val channel = Channel<CacherMessage>(capacity = Channel.UNLIMITED)

    // Holds the pending, cached and shown ad calls that the handlers query and move between.
    private val store = AdCacheStore(configuration.adCalls)

    // Gets the channel so the notification timeout can come back as a message. The actor then
    // decides between a cached ad and a failure.
    private val callbackHandler = CallbackHandler(
        scope = scope,
        mainDispatcher = mainDispatcher,
        channel = channel,
        logId = logId,
    )

    // Recorded for bookkeeping by startNewLoad and the handlers. No handler here uses it to decide
    // whether to load; startNewLoad checks only shuttingDown and its own gates.
    private var state = CacherState.Initialized

    // Per-adcall jobs and floor price. The actor is the only reader/writer (coroutine confinement).
    private val adCallTimeoutJobs = mutableMapOf<String, Job>()
    // Keyed by ad call id, one job per cached ad. Each job only sends ExpiryCheck after the call's
    // maxAge.
    private val expiryTimerJobs = mutableMapOf<String, Job>()
    // Floor from the last load() call, or ZERO when that call passed null. It feeds
    // priceDiscovery.next and price rounding.
    private var lastFloorPrice: BigDecimal = BigDecimal.ZERO
    // Unlike lastFloorPrice, stays null when load() got no floor, and it is passed to the loader
    // as given.
    private var publisherFloorPrice: BigDecimal? = null
    // Error reported to a waiting callback when the no-fill gate stops loading. It is cleared by
    // load() and by any successful fill.
    private var lastLoadError: A11AdLoadError? = null

    // Starts from the provider's current state. After that it changes only through
    // ForegroundChanged messages, so lifecycle events never change it off the actor.
    private var isForeground: Boolean = appLifecycleProvider.isStarted()
    private var graceTimerJob: Job? = null
    private var lifecycleJob: Job? = null
    // Set once by handleShutdown. Later Reconfigure, ForegroundChanged and load attempts then do
    // nothing, even if they are already queued.
    private var shuttingDown = false

    // Small counts consecutive failures at or below noFill.epsilon, generic counts every
    // consecutive failure. Both reset on load() and on any fill.
    private var noFillStreakSmall = 0
    private var noFillStreakGeneric = 0

    init {
        logInternal("init: $logId, adCalls=${this.configuration.adCalls.size}, capacity=${this.configuration.adCacheCapacity}, maxConcurrent=${this.configuration.maxConcurrentAdCalls}, timeoutGrace=${this.configuration.timeoutGrace.toLogString()}, notificationTimeout=${this.configuration.notificationTimeout.toLogString()}, noFill=${this.configuration.noFill}, updateOn=${this.configuration.updateOn}")
        // Actor loop: messages are handled one at a time on this coroutine.
        scope.launch {
            // Ends only after the channel is closed and the messages already queued have been
            // handled.
            for (message in channel) handle(message)
        }
        // Turns ON_START and ON_STOP into ForegroundChanged messages and ignores other lifecycle
        // events. The job is cancelled on shutdown.
        lifecycleJob = scope.launch {
            appLifecycleProvider.events.collect { event ->
                when (event) {
                    Lifecycle.Event.ON_START -> channel.send(CacherMessage.ForegroundChanged(true))
                    Lifecycle.Event.ON_STOP -> channel.send(CacherMessage.ForegroundChanged(false))
                    else -> Unit
                }
            }
        }
    }

    private fun cancelAdCallTimeout(adCallId: String) {
        adCallTimeoutJobs.remove(adCallId)?.cancel()
    }

    private fun cancelExpiryTimer(adCallId: String) {
        expiryTimerJobs.remove(adCallId)?.cancel()
    }

    private fun cancelGraceTimer() {
        logInternal("cancelGraceTimer: $logId")
        graceTimerJob?.cancel()
        graceTimerJob = null
    }

    // Offers the ad to the cached-ad observer first, then completes any waiting load callback with
    // the same ad.
    private fun dispatchCachedAd(cached: CachedAd) {
        pushCachedAdToStorage(cached)
        callbackHandler.dispatchLoaded(cached.adInfo, cached.adapter)
    }

    // Sends one chosen ad call to the loader and registers it as pending before the load starts,
    // so a quick result finds it. When no adapter factory exists for the id, it counts as a
    // no-fill at the requested price and nothing is acquired. The next startNewLoad pass may then
    // pick again until a no-fill gate stops it.
    private fun enqueueAdCall(adCall: AdCall, requestedPrice: BigDecimal?) {
        val adapter =
            adapterFactories[adCall.id]?.invoke() ?: run {
                logInternalE("enqueueAdCall: $logId, no adapter created for adCallID=${adCall.id}")
                recordNoFill(requestedPrice)
                return
            }

        val call = ActiveAdCall(adCall, requestedPrice, adapter)
        // The timeout job later sends a Timeout result carrying this same adapter.
        // handleLoadResult matches that adapter by identity.
        store.acquire(call)
        startAdCallTimeout(adCall, adapter)
        // An active grace timer makes the next startNewLoad pass stop, so with a non-zero
        // timeoutGrace only one call starts per grace period.
        if (configuration.timeoutGrace > Duration.ZERO) startGraceTimer()

        // Only Dynamic calls carry the requested price as a floor; Fixed calls never send one.
        val requestedFloor = when (adCall.callType) {
            is AdCallType.Dynamic -> requestedPrice
            is AdCallType.Fixed -> null
        }
        // The comparison is strict. For example, with mSFPT 0.5 a floor of 0.3 becomes null, while
        // a floor of exactly 0.5 is kept.
        val minSettingFloorPriceThreshold = configuration.minSettingFloorPriceThreshold
        // Do not set a floor price on the ad below mSFPT
        val floorForLoader =
            if (requestedFloor != null && minSettingFloorPriceThreshold != null && requestedFloor < minSettingFloorPriceThreshold) {
                logInternal("enqueueAdCall: $logId, adCallID=${adCall.id}, floor=${requestedFloor.toLogString()} below mSFPT=${minSettingFloorPriceThreshold.toLogString()}, not setting floor price on ad call")
                null
            } else {
                requestedFloor
            }
        logInternal("enqueueAdCall: $logId, adCallID=${adCall.id}, callType=${adCall.callType}, floorForLoader=${floorForLoader}")
        // A new LoaderRouter is created for each call and sends the loader's callbacks back to the
        // channel. Event data is taken from the current priceDiscovery at this moment.
        adLoader.load(
            adapter = adapter,
            adCall = adCall,
            floorPrice = floorForLoader,
            callback = LoaderRouter(),
            eventData = priceDiscovery.makeEventData(),
            publisherFloorPrice = this.publisherFloorPrice,
        )
    }

    /**
     * Single dispatch point for actor messages. Runs on the actor coroutine.
     */
    private fun handle(msg: CacherMessage) {
        // Every state change goes through here on the actor coroutine, so no handler runs at the
        // same time as another.
        when (msg) {
            is CacherMessage.Load -> handleLoad(msg)
            is CacherMessage.LoadResult -> handleLoadResult(msg)
            is CacherMessage.MarkRevenue -> handleMarkRevenue(msg)
            is CacherMessage.MarkShown -> handleMarkShown(msg)
            is CacherMessage.CachedAdConsumed -> handleCachedAdConsumed(msg)
            is CacherMessage.Deactivate -> handleDeactivate(msg)
            is CacherMessage.Reconfigure -> handleReconfigure(msg)
            is CacherMessage.ForegroundChanged -> handleForegroundChanged(msg)
            CacherMessage.ExpiryCheck -> handleExpiryCheck()
            CacherMessage.GraceExpired -> handleGraceExpired()
            CacherMessage.NotificationTimeoutExpired -> handleNotificationTimeout()
            CacherMessage.Shutdown -> handleShutdown()
        }
    }

    // Called through the consume hook given with each pushed ad. For full-page units the ad is
    // moved to shown, unless it is already there. Its expiry timer stops, and the next best cached
    // ad is offered, but no new load starts because the slot is freed only on close. For other
    // units, or when the id is neither shown nor cached, the ad is taken out of the cache or the
    // shown set. A reload starts only if one of those removals found it.
    private fun handleCachedAdConsumed(msg: CacherMessage.CachedAdConsumed) {
        // Full-page ads are only marked as shown here; no new load starts until the ad is closed.
        if (isFullpageAdUnit && (store.isShown(msg.adCallId) || store.markShown(msg.adCallId) != null)) {
            cancelExpiryTimer(msg.adCallId)
            logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, consumed on show, slot freed, not loading until close")
            val ad = retriever.pickAd(store.cachedSnapshot)
            if (ad != null) pushCachedAdToStorage(ad)
            return
        }
        // Tries the cache first and then the shown set, so a full-page ad consumed earlier is
        // released here on its second consume.
        val released = store.cacheRemove(msg.adCallId) ?: store.shownRemove(msg.adCallId)
        logInternal("cachedAdConsumed: $logId, adCallID=${msg.adCallId}, released=${released != null}")
        val ad = retriever.pickAd(store.cachedSnapshot)
        if (ad != null) pushCachedAdToStorage(ad)
        // Duplicate or unknown ids release nothing and so do not trigger a load.
        if (released != null) {
            cancelExpiryTimer(msg.adCallId)
            logInternal("cachedAdConsumed will startNewLoad: $logId")
            wakeAndLoad()
        }
    }

    // Removes the id from pending, cache and shown, in that order, and stops its expiry timer.
    // Only a pending call has a running load, so only that case cancels the timeout and cleans up
    // the adapter.
    private fun handleDeactivate(msg: CacherMessage.Deactivate) {
        val released = store.release(msg.adCallId)
        val cachedRemoved = store.cacheRemove(msg.adCallId)
        val shownRemoved = store.shownRemove(msg.adCallId)
        cancelExpiryTimer(msg.adCallId)

        // A cached or shown ad is only dropped from the store, and its adapter is not cleaned up
        // here.
        released?.let {
            cancelAdCallTimeout(msg.adCallId)
            adLoader.cleanup(it.adapter)
        }

        if (released == null && cachedRemoved == null && shownRemoved == null) {
            logInternal("deactivateAdCall: $logId, adCallID not found (possibly already consumed)")
        }
        val ad = retriever.pickAd(store.cachedSnapshot)
        if (ad != null) pushCachedAdToStorage(ad)
        // Reports whether another cached ad could be offered after the removal, not whether the id
        // was found.
        msg.onProcessed(ad != null)
        logInternal("deactivateAdCall will startNewLoad: $logId")
        wakeAndLoad()
    }

    // The message does not name an ad, so the check runs over the whole cache. A reload is kicked
    // only when at least one ad was actually purged.
    private fun handleExpiryCheck() {
        val purged = purgeExpired()
        if (purged > 0) {
            logInternal("expiryCheck purged=$purged, will startNewLoad: $logId")
            wakeAndLoad()
        }
    }

    // Shared by loader failures and cacher timeouts. It does not call wakeAndLoad itself;
    // handleLoadResult does that after this returns.
    private fun handleFailedOutcome(
        msg: CacherMessage.LoadResult,
        error: AdLoaderError,
        isCacherTimeout: Boolean
    ) {
        logInternal("adLoadFailed: $logId, adCallID=${msg.adCallId}, error=$error")
        val responded = store.release(msg.adCallId)
        // Only a real no-fill on a call still pending is reported to price discovery. Errors and
        // timeouts leave it unchanged.
        if (responded != null && error is AdLoaderError.NoFill)
            priceDiscovery.update(msg.adCallId, responded.requestedPrice, AdCallResult.NoFill)
        // Tells the loader that the cacher, not the adapter, gave up on this load.
        if (isCacherTimeout)
            adLoader.notifyLoadTimeout(msg.adapter)
        adLoader.cleanup(msg.adapter)
        // A call that was no longer pending passes a null price, which resets the small streak
        // while still raising the generic one.
        recordNoFill(responded?.requestedPrice)
        lastLoadError = error.toA11Error()
        logInternal("adLoadFailed: $logId, noFillStreakSmall=$noFillStreakSmall, noFillStreakGeneric=$noFillStreakGeneric")
        logInternal("adLoadFailed will startNewLoad: $logId")
    }

    // Repeated events with the same value are ignored. Going to the background only records the
    // flag, and the next startNewLoad pass stops on it.
    private fun handleForegroundChanged(msg: CacherMessage.ForegroundChanged) {
        if (shuttingDown) return
        if (isForeground == msg.isForeground) return
        isForeground = msg.isForeground
        logInternal("foregroundChanged: $logId, isForeground=$isForeground")
        // On return to the foreground, ads that aged while away are purged before loading resumes.
        if (isForeground) {
            purgeExpired()
            if (state == CacherState.Backgrounded) {
                state = CacherState.Loading
            }
            startNewLoad()
        }
    }

    // Clears the job reference first, because startNewLoad's grace gate only checks that
    // graceTimerJob is non-null.
    private fun handleGraceExpired() {
        graceTimerJob = null
        if (state == CacherState.LoadingGrace) {
            state = CacherState.Loading
        }
        logInternal("startGraceTimer will startNewLoad: $logId")
        startNewLoad()
    }

    // Handles a load request: resets the no-fill history and floor, starts the callback's
    // notification timeout, and answers at once if a cached ad is available. It then cancels any
    // grace period and starts loading again.
    private fun handleLoad(msg: CacherMessage.Load) {
        purgeExpired()
        // Example: a null floor is stored as ZERO for discovery and rounding, while
        // publisherFloorPrice stays null.
        val floor = msg.floorPrice ?: BigDecimal.ZERO
        lastFloorPrice = floor
        publisherFloorPrice = msg.floorPrice
        noFillStreakSmall = 0
        noFillStreakGeneric = 0
        lastLoadError = null
        // Starts the wait for this callback with the current notificationTimeout.
        callbackHandler.start(msg.callback, configuration.notificationTimeout)
        // If the cache already holds an ad, the new callback is answered right away and loading
        // continues to refill.
        retriever.pickAd(store.cachedSnapshot)?.let { dispatchCachedAd(it) }
        cancelGraceTimer()
        // Backgrounded is left alone here; only a later ForegroundChanged moves out of it.
        if (state == CacherState.Initialized || state == CacherState.Sleeping || state == CacherState.LoadingGrace) {
            state = CacherState.Loading
        }
        logInternal("load will startNewLoad: $logId")
        startNewLoad()
    }

    // Applies one load outcome, then always tries to load more, even when the outcome was a
    // failure.
    private fun handleLoadResult(msg: CacherMessage.LoadResult) {
        // Matching by adapter identity drops stale results. Examples are a late callback after a
        // timeout message was already handled, or a result for a deactivated call. The stray
        // adapter is still cleaned up.
        if (!store.isPendingByIdentity(msg.adapter)) {
            logInternalE("adLoadResult: $logId, adCallID=${msg.adCallId} not pending (by identity), ignoring")
            adLoader.cleanup(msg.adapter)
            return
        }
        // A result that arrives first stops its pending timeout, so no Timeout message follows for
        // this adapter.
        cancelAdCallTimeout(msg.adCallId)
        when (val outcome = msg.outcome) {
            is CacherMessage.LoadResult.Outcome.Loaded -> {
                // Zero or negative fill prices become null, so they are treated as unknown rather
                // than as a price of zero.
                val fillPriceRaw = outcome.fillPrice?.takeIf { it.signum() > 0 }
                val fillPriceEcpm = fillPriceRaw?.rawToEcpm()
                // The ad is stamped with now(), and that age is later checked by purgeExpired.
                val cached = store.cacheAd(msg.adCallId, outcome.adInfo, fillPriceEcpm, now())
                logInternal("adLoaded: $logId, adCallID=${msg.adCallId}, fillPriceRaw=${outcome.fillPrice.toLogString()}, fillPriceEcpm=${fillPriceEcpm.toLogString()}, effectivePrice=${cached?.effectivePrice().toLogString()}")

                // A null result means the store did not keep the ad. No expiry timer or price
                // discovery update is done then, but the callback below is still given the ad.
                if (cached != null) {
                    startExpiryTimer(cached)
                    if (configuration.updateOn.updatesOnLoad) priceDiscovery.update(
                        msg.adCallId,
                        cached.requestedPrice,
                        AdCallResult.Fill(fillPriceEcpm)
                    )
                    else logInternal("adLoaded: $logId, adCallID=${msg.adCallId}, updateOn=${configuration.updateOn}, skipping PD update")
                    retriever.pickAd(store.cachedSnapshot)?.let { pushCachedAdToStorage(it) }
                }
                noFillStreakSmall = 0
                noFillStreakGeneric = 0
                lastLoadError = null
                // Answers a waiting load callback with the freshly loaded ad.
                callbackHandler.dispatchLoaded(outcome.adInfo, msg.adapter)
                logInternal("adLoaded will startNewLoad: $logId")
            }

            is CacherMessage.LoadResult.Outcome.Failed -> handleFailedOutcome(
                msg,
                outcome.error,
                false
            )

            CacherMessage.LoadResult.Outcome.Timeout -> handleFailedOutcome(
                msg,
                AdLoaderError.Timeout,
                true
            )
        }
        // Runs for every handled outcome: after a fill to use free slots, after a failure to try
        // the next call.
        wakeAndLoad()
    }

    // Feeds impression revenue into price discovery, when updateOn allows it. It uses the price
    // that was requested for the filled call.
    private fun handleMarkRevenue(msg: CacherMessage.MarkRevenue) {
        if (!configuration.updateOn.updatesOnAdRevenue) {
            logInternal("markAdRevenue: $logId, adCallID=${msg.adCallId}, updateOn=${configuration.updateOn}, skipping PD update")
            return
        }
        // Revenue that is zero or below becomes a Fill with a null eCPM instead of a zero price.
        val ecpm = msg.revenue.takeIf { it.signum() > 0 }?.rawToEcpm()
        // Null when the store has no requested price recorded for a filled call with this id; then
        // nothing is updated.
        val ctx = store.requestedPriceForFilled(msg.adCallId)
        if (ctx == null) {
            logInternalE("markAdRevenue: $logId, adCallID=${msg.adCallId} has no recorded requested price, ignoring")
            return
        }
        logInternal(
            "markAdRevenue: $logId, adCallID=${msg.adCallId}, requestedPrice=${ctx.toLogString()}, revenueEcpm=${ecpm.toLogString()}"
        )
        priceDiscovery.update(msg.adCallId, ctx, AdCallResult.Fill(ecpm))
    }

    // Moves a cached ad to the shown set and stops its expiry, so it is never purged while on
    // screen. No load starts; the slot is reused only when CachedAdConsumed releases it.
    private fun handleMarkShown(msg: CacherMessage.MarkShown) {
        val cached = store.markShown(msg.adCallId)
        if (cached == null) {
            logInternal("markAdShown: $logId, adCallID=${msg.adCallId} not in cache (possibly already consumed), ignoring")
            return
        }
        cancelExpiryTimer(msg.adCallId)
        logInternal("markAdShown: $logId, slot freed, not loading until close")
    }

    // Does nothing if the callback was already answered. Otherwise it prefers a cached ad over
    // reporting a Timeout.
    private fun handleNotificationTimeout() {
        if (!callbackHandler.isPending()) return

        retriever.pickAd(store.cachedSnapshot)?.let { dispatchCachedAd(it) } ?: callbackHandler.dispatchFailed(
            A11AdLoadError.Timeout
        )
    }

    // Swaps configuration, price discovery and adapter factories, then reloads the store's pool.
    // Timers already running keep the durations they started with.
    private fun handleReconfigure(msg: CacherMessage.Reconfigure) {
        if (shuttingDown) return
        configuration = msg.configuration
        priceDiscovery = msg.priceDiscovery
        adapterFactories = msg.adapterFactories
        store.updatePool(configuration.adCalls)
        logInternal("handleReconfigure: $logId, adCalls=${configuration.adCalls.size}, capacity=${configuration.adCacheCapacity}, maxConcurrent=${configuration.maxConcurrentAdCalls}, timeoutGrace=${configuration.timeoutGrace.toLogString()}, notificationTimeout=${configuration.notificationTimeout.toLogString()}, noFill=${configuration.noFill}, updateOn=${configuration.updateOn}")
        wakeAndLoad()
    }

    // Runs only once. It stops lifecycle collection and every timer, cancels the pending callback,
    // and cleans up adapters still loading.
    private fun handleShutdown() {
        if (shuttingDown) return
        shuttingDown = true
        lifecycleJob?.cancel()
        lifecycleJob = null
        cancelGraceTimer()
        // Both timer maps are cleared after cancelling, so later cancel calls find nothing.
        adCallTimeoutJobs.values.forEach { it.cancel() }
        adCallTimeoutJobs.clear()
        expiryTimerJobs.values.forEach { it.cancel() }
        expiryTimerJobs.clear()
        callbackHandler.cancel()
        // Tell the SDK to clean up any in-flight adapters.
        store.pendingSnapshot().forEach { adLoader.cleanup(it.adapter) }
        // Messages sent after this point are dropped by trySend. Messages already queued are still
        // handled, and the shuttingDown checks keep them from starting loads.
        channel.close()
    }

    private fun logInternal(log: String) = YoLog.d(AdCacher::class.simpleName!!, log)

    private fun logInternalE(log: String) = YoLog.e(AdCacher::class.simpleName!!, log)

    private fun makePriceDiscoveryContext(): PriceDiscoveryContext =
        store.toPriceDiscoveryContext().also {
            logInternal("makePriceDiscoveryContext: $logId, context=${it}")
        }

    // Uses a single now() for every ad, so all ages in one pass are measured against the same
    // time. Each expired ad is removed from the cache, its timer is stopped, its adapter is
    // cleaned up, and the purge observer is told. Returns how many were purged.
    private fun purgeExpired(): Int {
        val n = now()
        // Filters a snapshot first, so the cache can be changed while the loop removes entries.
        val expired = store.cachedSnapshot.filter { it.isExpired(n) }
        expired.forEach { cached ->
            store.cacheRemove(cached.adCall.id)
            cancelExpiryTimer(cached.adCall.id)
            adLoader.cleanup(cached.adapter)
            val age = n - cached.cachedAtMillis
            logInternal("adCachePurge: $logId, adCallID=${cached.adCall.id}, ageMs=$age, maxAge=${cached.adCall.maxAge.toLogString()}")
            purgedAdObserver.onAdPurged(cached.adapter, age)
        }
        return expired.size
    }

    // The third argument is the consume hook. Calling it later from any thread posts
    // CachedAdConsumed for this ad call to the actor.
    private fun pushCachedAdToStorage(cached: CachedAd) = cachedAdObserver.onAdCached(
        cached.adapter,
        cached.effectivePrice()
    ) { channel.trySend(CacherMessage.CachedAdConsumed(cached.adCall.id)) }

    // Example: with epsilon 0.01, a failed request at 0.005 raises both streaks. A following
    // failure at 2.0 raises generic but resets small to 0.
    private fun recordNoFill(requestedPrice: BigDecimal?) {
        noFillStreakGeneric++
        if (requestedPrice != null && requestedPrice <= configuration.noFill.epsilon)
            noFillStreakSmall++
        else
            noFillStreakSmall = 0
    }

    // Only Dynamic prices are rounded, against the current lastFloorPrice; Fixed prices are
    // returned unchanged.
    private fun roundedRequestPrice(price: BigDecimal, adCall: AdCall): BigDecimal {
        if (adCall.callType !is AdCallType.Dynamic) return price
        val rounded = AdPriceRounding.roundForFloor(price, lastFloorPrice)
        if (rounded.compareTo(price) != 0) {
            logInternal("roundedRequestPrice: $logId, adCallID=${adCall.id}, floorPrice=${lastFloorPrice.toLogString()}, ${price.toLogString()} -> ${rounded.toLogString()}")
        }
        return rounded
    }

    // Null when price discovery has no further call to try. startNewLoad treats that as the end of
    // the loading round.
    private fun selectNextAdCall(context: PriceDiscoveryContext): Pair<AdCall, BigDecimal>? =
        priceDiscovery.next(context, lastFloorPrice)?.let { (c, p) -> c to roundedRequestPrice(p, c) }

    // Replaces any earlier timeout for the same id. When loadTimeout passes, a Timeout result with
    // this adapter is sent, and handleLoadResult accepts it only if that adapter is still pending.
    private fun startAdCallTimeout(adCall: AdCall, adapter: AdAdapter) {
        cancelAdCallTimeout(adCall.id)
        logInternal("startAdCallTimeout: $logId, adCallID=${adCall.id}, duration=${adCall.loadTimeout.toLogString()}")
        adCallTimeoutJobs[adCall.id] = scope.launch {
            delay(adCall.loadTimeout)
            channel.send(
                CacherMessage.LoadResult(
                    adCall.id,
                    adapter,
                    CacherMessage.LoadResult.Outcome.Timeout
                )
            )
        }
    }

    // Replaces any earlier expiry timer for the same id, then sends ExpiryCheck after the call's
    // maxAge.
    private fun startExpiryTimer(cached: CachedAd) {
        cancelExpiryTimer(cached.adCall.id)
        expiryTimerJobs[cached.adCall.id] = scope.launch {
            delay(cached.adCall.maxAge)
            channel.send(CacherMessage.ExpiryCheck)
        }
    }

    // Replaces a running grace timer, so each new call restarts the grace period.
    private fun startGraceTimer() {
        graceTimerJob?.cancel()
        logInternal("startGraceTimer: $logId, duration=${configuration.timeoutGrace.toLogString()}")
        graceTimerJob = scope.launch {
            delay(configuration.timeoutGrace)
            channel.send(CacherMessage.GraceExpired)
        }
    }

    // Starts ad calls until a gate stops it. The gates are checked in a fixed order: background,
    // full cache, no-fill streaks, active grace timer, concurrency limit. The order decides which
    // state is recorded and whether a waiting callback is failed.
    private fun startNewLoad() {
        if (shuttingDown) return

        logInternal("startNewLoad: $logId, pendingAdCalls=${store.pendingSize}, cachedAdCalls=${store.cachedSize}, cachedAds=${store.cachedSummary()}, storageCapacity=${configuration.adCacheCapacity}, noFillStreaks=$noFillStreakSmall/$noFillStreakGeneric, graceTimerActive=${graceTimerJob != null}")
        // Each pass either starts one call or breaks. A failed adapter creation still loops, but
        // it raises the no-fill streaks, so the loop ends at that gate.
        while (true) {
            when {
                !isForeground -> {
                    logInternal("startNewLoad: $logId, skipping, app backgrounded")
                    state = CacherState.Backgrounded
                    break
                }

                // Example: with adCacheCapacity 2 and two cached ads, no call starts until an ad
                // is consumed, expires or is deactivated.
                store.cachedSize >= configuration.adCacheCapacity -> {
                    logInternal("startNewLoad: $logId, skipping, storage at capacity")
                    state = CacherState.Sleeping
                    break
                }

                // Streaks are reset only by load() or a fill. After this gate trips, later
                // wakeAndLoad calls stop here again until one of those happens.
                noFillStreakSmall >= configuration.noFill.sleepAfterNoFillsEpsilon || noFillStreakGeneric >= configuration.noFill.sleepAfterNoFillsGeneric -> {
                    logInternal("startNewLoad: $logId, no-fill streaks exhausted (small=$noFillStreakSmall/${configuration.noFill.sleepAfterNoFillsEpsilon}, epsilon=${configuration.noFill.epsilon.toLogString()}, generic=$noFillStreakGeneric/${configuration.noFill.sleepAfterNoFillsGeneric})")
                    // A waiting callback is failed only when no cached ad could answer it instead.
                    if (callbackHandler.isPending() && store.isCacheEmpty()) callbackHandler.dispatchFailed(
                        lastLoadError ?: A11AdLoadError.NoFill
                    )
                    state = CacherState.Sleeping
                    break
                }

                // Example: after one call starts with a non-zero timeoutGrace, the next pass stops
                // here until GraceExpired or load() clears the timer.
                graceTimerJob != null -> {
                    logInternal("startNewLoad: $logId, skipping, grace timer active")
                    state = CacherState.LoadingGrace
                    break
                }

                // Example: with maxConcurrentAdCalls 3 and three pending calls, loading stays
                // active but waits for a result.
                store.pendingSize >= configuration.maxConcurrentAdCalls -> {
                    logInternal("startNewLoad: $logId, skipping, max concurrent calls reached")
                    state = CacherState.Loading
                    break
                }

                else -> Unit
            }

            // The context is rebuilt from the store on every pass, so it includes calls acquired
            // earlier in the same loop.
            val selected = selectNextAdCall(makePriceDiscoveryContext())
            if (selected == null) {
                logInternal("startNewLoad: $logId, no ad call available")
                if (callbackHandler.isPending() && store.isCacheEmpty()) callbackHandler.dispatchFailed(
                    A11AdLoadError.NoFill
                )
                state = CacherState.Sleeping
                break
            }

            val (adCall, requestedPrice) = selected

            logInternal("startNewLoad: $logId, selected adCallID=${adCall.id}, price=${requestedPrice.toLogString()}")
            // Acquires the call in the store, so the next pass sees the higher pending count.
            enqueueAdCall(adCall, requestedPrice)
            state = CacherState.Loading
        }
    }

    // Maps loader errors to the errors given to the load callback; adapter errors are wrapped in
    // Failed.
    private fun AdLoaderError.toA11Error(): A11AdLoadError = when (this) {
        AdLoaderError.NoFill -> A11AdLoadError.NoFill
        AdLoaderError.Timeout -> A11AdLoadError.Timeout
        is AdLoaderError.Error -> A11AdLoadError.Failed(this)
    }

    /**
     * Re-kicks the load loop, waking the cacher up if it was sleeping, unless it is shutting down.
     */
    private fun wakeAndLoad() {
        // Sleeping is changed back to Loading before loading resumes. Other states are left for
        // startNewLoad to overwrite.
        if (shuttingDown) return
        if (state == CacherState.Sleeping) {
            state = CacherState.Loading
        }
        startNewLoad()
    }

    /**
     * Forwards Ads SDKs callbacks to the Cacher. Callbacks are redirected to the actor channel: effectively
     * switching to the Actor thread so that the callback will be processed.
     */
    private inner class LoaderRouter : AdLoaderCallback {
        /**
         * May be called on any thread. It only posts the failure, and handleLoadResult does the
         * work on the actor.
         */
        override fun adLoadFailed(
            adCallId: String,
            error: AdLoaderError,
            adapter: AdAdapter
        ) {
            channel.trySend(
                CacherMessage.LoadResult(
                    adCallId,
                    adapter,
                    CacherMessage.LoadResult.Outcome.Failed(error)
                )
            )
        }

        override fun adLoaded(
            adCallId: String,
            adInfo: AdInfo,
            fillPrice: BigDecimal?,
            adapter: AdAdapter
        ) {
            channel.trySend(
                CacherMessage.LoadResult(
                    adCallId,
                    adapter,
                    CacherMessage.LoadResult.Outcome.Loaded(adInfo, fillPrice)
                )
            )
        }
    }

    /**
     * Enqueues a request to load a new Ad, running asynchronously on the actor. Queued calls waiting for an Ad
     * callback will be resumed with the next ready Ad, or a failure.
     */
    fun load(floorPrice: BigDecimal?, callback: AdLoadCallback) {
        // Reads configuration from the caller's thread only to log it; the request itself is
        // handled on the actor.
        logInternal("load: $logId, floorPrice=${floorPrice.toLogString()}, callbackTimeout=${configuration.notificationTimeout.toLogString()}")
        channel.trySend(CacherMessage.Load(floorPrice, callback))
    }

    /**
     * Enqueues the [AdAdapter] call id and the impression level revenue so that the revenue is used for price
     * discovery. Runs asynchronously on the actor.
     *
     * @param adCallId the AdAdapter call id that was used to set up the corresponding listeners.
     * @param revenue the impression level revenue, that'll be used for price discovery.
     */
    fun markAdRevenue(adCallId: String, revenue: BigDecimal) {
        // Only logs and posts; the updateOn check and the price lookup run in handleMarkRevenue.
        logInternal("markAdRevenue: $logId, adCallID=$adCallId, revenue=${revenue.toLogString()}")
        channel.trySend(CacherMessage.MarkRevenue(adCallId, revenue))
    }

    /**
     * Marks an already Loaded Ad as used.
     * This marks a CachedAd for removal, that will happen when the Ad has really dismissed.
     *
     * @param adCallId the AdAdapter call id that was used to set up the corresponding listeners.
     */
    fun markAdShown(adCallId: String) {
        logInternal("markAdShown: $logId, adCallID=$adCallId")
        channel.trySend(CacherMessage.MarkShown(adCallId))
    }

    /**
     * Enqueues a request to swap the configuration, price discovery and adapter factories the Cacher initially
     * starts with.
     * Swapping of observers and the Cache Retriever is not allowed.
     */
    fun reconfigure(
        configuration: CacherConfiguration,
        priceDiscovery: PriceDiscovery,
        adapterFactories: Map<String, () -> AdAdapter>,
    ) {
        logInternal("reconfigure: $logId")
        channel.trySend(CacherMessage.Reconfigure(configuration, priceDiscovery, adapterFactories))
    }


    /**
     * Enqueues a request to stop this Instance's work. Cancels all active work and ongoing adcalls, and disables all
     * callbacks.
     */
    fun shutdown() {
        logInternal("shutdown: $logId")
        channel.trySend(CacherMessage.Shutdown)
    }

    fun deactivateAdCall(adCallId: String, onProcessed: (Boolean) -> Unit = {}) {
        logInternal("deactivateAdCall: $logId, adCallID=$adCallId")
        // The onProcessed callback runs on the actor coroutine, after the removal, with whether
        // another cached ad could be offered.
        channel.trySend(CacherMessage.Deactivate(adCallId, onProcessed))
    }
}
