package com.elvelin.inventory.navidad.core.yieldoptimizer

import android.app.Activity

import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.a11.telemetry.lifecycle.LifecycleTelemetryService
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.adapters.AdAdapterRegistry
import com.elvelin.inventory.navidad.core.adapters.dispatcher.adapterLifecycleEvent
import com.elvelin.inventory.navidad.core.common.AdSelectorResults
import com.elvelin.inventory.navidad.core.common.AppLifecycleProvider
import com.elvelin.inventory.navidad.core.common.TaskExecutorService
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallOutputExt
import com.elvelin.inventory.navidad.core.selection.PublisherAdConfig
import com.elvelin.inventory.navidad.core.selection.RequestContext
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.inventory.navidad.core.selection.context.SelectorControllerContext
import com.elvelin.inventory.navidad.core.storage.AdStorageController
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdCacher
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoadCallback
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.AdLoader
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CachedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.DefaultAdLoader
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PurgedAdObserver
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.elvelin.inventory.navidad.o7.config.AdUnit
import com.elvelin.inventory.navidad.o7.config.NavidAdConfig

import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Default [YieldOptimizer] implementation backed by [AdCacher].
 *
 * [startSelection] builds the internal [CacherComponents] and [AdCacher] under [initLock]
 * on first use (or reconfigures the cacher when the config changes), binds the loader to
 * the activity and suspends until the cacher reports a load result.
 *
 * @param adAdapterRegistry Registry used to resolve YO-compatible adapter factories.
 * @param cacherConfigurationFactory Builds [CacherComponents] from the YO config.
 * @param adLoaderFactory Creates the [AdLoader] used by the cacher.
 * @param cacherFactory Builds the [AdCacher] from components, loader, and ad unit.
 */
internal class DefaultYieldOptimizer(
    private val adAdapterRegistry: AdAdapterRegistry,
    private val cacherConfigurationFactory: CacherConfigurationFactory,
    private val adLoaderFactory: AdLoaderFactory,
    private val cacherFactory: CacherFactory
) : YieldOptimizer {

    /**
     * Written only under initLock but read without it by startSelection and the notify methods, so
     * each field must be visible to other threads at once.
     */
    @Volatile
    private var components: CacherComponents? = null

    @Volatile
    private var lastConfig: YieldOptimizerConfig? = null

    @Volatile
    private var cacher: AdCacher? = null

    /** Long-lived [AdLoader] handle; [bind]-ed to the live Activity per `startSelection`. */
    @Volatile
    private var loader: AdLoader? = null

    /**
     * Guards components, lastConfig, cacher and loader together, so ensureInitialized and shutdown
     * never see a half-built or half-cleared set.
     */
    private val initLock = Any()

    /**
     * Initializes the cacher if needed and suspends until it reports a load result.
     * Returns [AdSelectorResults.NO_ADAPTERS] when no adapter can be used,
     * [AdSelectorResults.INVALID_CONFIG] for an invalid config and
     * [AdSelectorResults.FINISHED_INTERRUPTED] when the load is cancelled.
     */
    override suspend fun startSelection(
        activity: Activity,
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController,
        appServices: AppServices,
        selectorControllerContext: SelectorControllerContext
    ): AdSelectorResults {
        // Returns before any build or reconfigure, so an empty adapter list never touches an
        // existing cacher.
        if (config.adAdapterConfigs.isEmpty()) return AdSelectorResults.NO_ADAPTERS

        // Exceptions reach here only from a first build; a failed refresh is caught inside
        // ensureInitialized and the current components are kept.
        val components = try {
            ensureInitialized(
                adUnit, config, adUnitConfig, publisherAdConfig, adStorageController
            )
        } catch (e: IllegalArgumentException) {
            logInternal("startSelection: invalid YO config - ${e.message}")
            return AdSelectorResults.INVALID_CONFIG
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            logInternal("startSelection: invalid YO config - ${e::class.simpleName}: ${e.message}")
            return AdSelectorResults.INVALID_CONFIG
        }
        // Null only when nothing was built yet and no usable adapter resolved; nothing is stored,
        // so the next call tries again.
        if (components == null) return AdSelectorResults.NO_ADAPTERS

        // Set under the same lock as components, so a non-null result from ensureInitialized means
        // both exist unless shutdown ran in between.
        val selector = this.cacher 
            ?: error("cacher must exist after ensureInitialized")
        val loader = this.loader 
            ?: error("loader must exist after ensureInitialized")

        val selectionContext = SelectionContext(
            hsbController = selectorControllerContext,
            rtbDispatchController = null,
            adStorageController = adStorageController,
            adUnitType = adUnit.adUnit.type,
            adUnitConnectionId = 0L
        )

        // Each ad call prepared by the loader gets its own RequestContext.
        val contextCounter = AtomicInteger(0)
        // The loader is re-bound on every selection, so RequestContexts always carry this call's
        // activity and contexts, and requestIndex restarts at 0, 1, 2, ... per selection.
        loader.bind(activity) { adCall, bid ->
            RequestContext(
                selectionContext = selectionContext,
                requestIndex = contextCounter.getAndIncrement(),
                adUnit = adUnit.adUnit,
                rtbContexts = listOf(RtbContext()),
                isRtbDataConsumer = true,
                blockFloorPrice = bid?.toDouble(),
                adMobWaterfallCeil = (adCall.outputExt as? AdCallOutputExt.AdMob)?.ceil?.toDouble()
            ).apply { cacherId = selector.id }
        }

        return try {
            // Suspends until the cacher calls onResult; if it never does, this waits until the
            // caller is cancelled.
            suspendCancellableCoroutine<AdSelectorResults> { continuation ->
                selector.load(
                    floorPrice = getFloorPrice(selectorControllerContext.customParameters),
                    callback = object : AdLoadCallback {
                        // The cacher must report once per load; a second resume on the same
                        // continuation is rejected by kotlinx.coroutines.
                        override fun onResult(result: AdSelectorResults) {
                            continuation.resume(result)
                        }
                    },
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is turned into a result instead of being rethrown, so the caller gets
            // FINISHED_INTERRUPTED rather than an exception.
            AdSelectorResults.FINISHED_INTERRUPTED
        }
    }

    /**
     * Builds the cacher on first call or reconfigures it when the config changes.
     * Returns the current components, or null (without logging) when no YO-compatible
     * adapter is available.
     */
    private fun ensureInitialized(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig,
        adStorageController: AdStorageController
    ): CacherComponents? = synchronized(initLock) {
        val existingComponents = components
        when {
            existingComponents != null -> {
                // Already initialized — reconfigure if config changed (publisher pushed a new YO config).
                if (config == lastConfig) {
                    existingComponents
                } else {
                    // A refresh that resolves no usable adapter yields null like a failed one, and
                    // the old components stay in use.
                    val newComponents = try {
                        buildComponents(adUnit, config, adUnitConfig, publisherAdConfig)
                    } catch (e: IllegalArgumentException) {
                        // Never let a malformed refreshed YO config brick the live cacher;
                        // keep the current components/config until the next valid update.
                        logInternal("ensureInitialized: invalid refreshed YO config, keeping current - ${e.message}")
                        null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: IllegalStateException) {
                        logInternal("ensureInitialized: invalid refreshed YO config, keeping current - ${e::class.simpleName}: ${e.message}")
                        null
                    }
                    if (newComponents != null) {
                        // Reconfigures the live cacher in place; the cacher and loader instances
                        // are kept.
                        this.cacher?.reconfigure(
                            config = newComponents.configuration,
                            priceDiscovery = newComponents.priceDiscovery,
                            adapterFactories = newComponents.adapterFactories
                        )
                        logInternal("ensureInitialized: reconfigured adUnit=${adUnit.adUnit.id}, adapterFactories=${newComponents.adapterFactories.size}")
                        // Stored only after reconfigure returns, so an exception there leaves the
                        // previous components and lastConfig as they were.
                        this.components = newComponents
                        this.lastConfig = config
                    }
                    // Never null on this branch: a failed refresh falls back to the current
                    // components.
                    newComponents ?: existingComponents
                }
            }
            else -> {
                // Exceptions here are not caught and propagate to startSelection, which maps them
                // to INVALID_CONFIG with no state stored.
                val newComponents = buildComponents(adUnit, config, adUnitConfig, publisherAdConfig)
                if (newComponents != null) {
                    // Loader and cacher are created only once a usable components set exists; the
                    // loader is handed to the cacher and kept for later re-binding.
                    val newLoader = adLoaderFactory.create()
                    val newCacher = cacherFactory.create(newComponents, newLoader, adUnit.adUnit, adStorageController)
                    logInternal("ensureInitialized: adUnit=${adUnit.adUnit.id}, adapterFactories=${newComponents.adapterFactories.size}")
                    // Assigned only after both factories succeeded, so a throwing factory leaves
                    // every field null and the next call rebuilds.
                    components = newComponents
                    loader = newLoader
                    cacher = newCacher
                    lastConfig = config
                }
                newComponents
            }
        }
    }

    /**
     * Null when the registry returns no adapter factories, or when the resulting components have
     * no adapter factories or no ad calls.
     */
    private fun buildComponents(
        adUnit: AdUnit,
        config: YieldOptimizerConfig,
        adUnitConfig: NavidAdConfig.AdUnitConfig,
        publisherAdConfig: PublisherAdConfig
    ): CacherComponents? {
        val entries = adAdapterRegistry
            .getAdAdapterFactoriesForYo(
                adUnitConfig, publisherAdConfig, config.adAdapterConfigs
            )

        // Don't initialize the cacher when no YO-compatible adapter could be resolved.
        if (entries.isEmpty()) return null

        // Components without adapter factories or ad calls are unusable.
        return cacherConfigurationFactory
            .create(adUnit.adUnit.id, config, entries, adUnit.displayStrategy.priorityNetworks)
            .takeIf { it.adapterFactories.isNotEmpty() && it.configuration.adCalls.isNotEmpty() }
    }

    private fun logInternal(message: String) {
        YoLog.d("DefaultYieldOptimizer", message)
    }

    /** Forwards the ad-closed signal to the cacher for the given adapter. */
    override fun notifyAdClosed(adProviderId: String, onProcessed: (Boolean) -> Unit) {
        // With no cacher the callback still runs, with false, so callers are always answered.
        cacher?.deactivateAdCall(adProviderId, onProcessed) ?: onProcessed(false)
    }

    /** Forwards the ad-revenue signal to the cacher for the given adapter. */
    override fun notifyAdRevenue(adProviderId: String, revenue: BigDecimal) {
        // Silently dropped when no cacher exists yet or after shutdown.
        cacher?.markAdRevenue(adProviderId, revenue)
    }

    /** Forwards the ad-shown signal to the cacher for the given adapter. */
    override fun notifyAdShown(adProviderId: String) {
        cacher?.markAdShown(adProviderId)
    }

    /** Shuts down the cacher and resets all internal state. */
    internal fun shutdown() {
        // Runs under initLock so it cannot interleave with a build or reconfigure; afterwards the
        // next startSelection builds a new loader and cacher from scratch.
        synchronized(initLock) {
            cacher?.shutdown()
            cacher = null
            loader = null
            components = null
            lastConfig = null
        }
    }

    /** Creates the [AdLoader] used by the cacher. */
    fun interface AdLoaderFactory {
        /**
         * Called once per cacher build; the loader outlives individual selections.
         */
        fun create(): AdLoader
    }

    /** Builds an [AdCacher] from the given components, loader, and ad unit. */
    fun interface CacherFactory {
        fun create(
            components: CacherComponents,
            adLoader: AdLoader,
            adUnit: AdUnits?,
            adStorageController: AdStorageController
        ): AdCacher
    }

    internal companion object {
        /**
         * Selection id under which results stored by the cacher are expired.
         */
        const val CACHER_SELECTION_ID = 0L

        /** Production [AdLoaderFactory]; builds a [taskExecutorService]-backed [DefaultAdLoader]. */
        internal fun productionAdLoaderFactory(
            taskExecutorService: TaskExecutorService
        ): AdLoaderFactory = AdLoaderFactory { DefaultAdLoader(taskExecutorService) }


        /**
         * Forwards cached ads to [AdStorageController.addAdCallResult]; the price is ignored.
         */
        internal fun cachedAdObserver(
            adStorageController: AdStorageController
        ): CachedAdObserver = CachedAdObserver { adapter, _, onConsumed ->
            adStorageController.addAdCallResult(adapter, onConsumed)
        }

        /**
         * Expires the stored result of an ad purged by the cacher and emits an
         * `int-ad-cache-purge` lifecycle event for it.
         */
        internal fun purgedAdObserver(
            adStorageController: AdStorageController,
            lifecycleTelemetry: LifecycleTelemetryService
        ): PurgedAdObserver = PurgedAdObserver { adapter, adUnex,  ->
            adStorageController.expireAdResultForSelection(
                selectionId = CACHER_SELECTION_ID,
                adProviderId = adapter.adProviderId
            )

            // Emitted after the stored result is expired, with cacheStatus true.
            lifecycleTelemetry.emit(
                adapterLifecycleEvent(
                    stage = "int-ad-cache-purge",
                    adapter = adapter,
                    adUnex = adUnex,
                    cacheStatus = true
                )
            )
        }


        /**
         * Builds the production [CacherFactory], wiring each cacher to the ad storage
         * and the lifecycle telemetry.
         *
         * @param parentScope Parent scope of the created cacher.
         * @param mainDispatcher Dispatcher passed to the cacher; defaults to [Dispatchers.Main].
         */
        internal fun productionCacherFactory(
            parentScope: CoroutineScope,
            appLifecycleProvider: AppLifecycleProvider,
            lifecycleTelemetry: LifecycleTelemetryService,
            mainDispatcher: CoroutineDispatcher = Dispatchers.Main
        ): CacherFactory = CacherFactory { components, adLoader, unit, adStorageController ->
            AdCacher(
                configuration = components.configuration,
                priceDiscovery = components.priceDiscovery,
                adLoader = adLoader,
                appLifecycleProvider = appLifecycleProvider,
                adapterFactories = components.adapterFactories,
                retriever = components.retriever,
                cachedAdObserver = cachedAdObserver(adStorageController),
                purgedAdObserver = purgedAdObserver(adStorageController, lifecycleTelemetry),
                parentScope = parentScope,
                mainDispatcher = mainDispatcher,
                adUnit = unit
            )
        }
    }
}
