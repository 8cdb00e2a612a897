/*
 * Turns one ad unit's YieldOptimizerConfig into the CacherComponents that a cacher runs with.
 * create keeps only the ad-call configs that have an adapter factory and converts them to AdCalls.
 * It turns the second-based cacher settings into Durations and collects floor prices from every
 * config that has a price point. It then obtains the PriceDiscovery through the per-ad-unit cache
 * and picks a retriever from the priority networks. The cache is the only state shared between
 * calls: priceDiscoveryFor reads and replaces its entries, and evict and evictAll remove them.
 */
package com.elvelin.inventory.navidad.core.yieldoptimizer

import com.elvelin.inventory.navidad.core.adapters.AdAdapter
import com.elvelin.inventory.navidad.core.json.Json
import com.elvelin.inventory.navidad.core.pricediscovery.AdCall
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallInputExt
import com.elvelin.inventory.navidad.core.pricediscovery.AdCallType
import com.elvelin.inventory.navidad.core.pricediscovery.AdMobDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.GenericDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.GenericFixedPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.PriceDiscoveryStateStore
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridDynamicPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridFixedPriceDiscovery
import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridUniversalPriceDiscovery
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.CacherConfiguration
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.NoFillConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.PriceDiscoveryUpdateOn
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.AdCacheRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.QualityFirstRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.cacher.retriever.SimpleRetriever
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.AdCallConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.HybridDynamicConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryConfig
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.PriceDiscoveryStrategy
import com.elvelin.inventory.navidad.core.yieldoptimizer.config.YieldOptimizerConfig
import com.squareup.moshi.Types

import java.lang.reflect.Type
import java.math.BigDecimal
import java.util.concurrent.ConcurrentHashMap

import javax.inject.Inject
import javax.inject.Singleton

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Resolves an ad unit's [YieldOptimizerConfig] into a fully wired set of [CacherComponents].
 * The factory owns the `PriceDiscoveryConfig` -> `PriceDiscovery` mapping.
 *
 * Per-ad-unit instance cache: [cachedByAdUnit] memoizes the built [PriceDiscovery] indexed by
 * `adUnitId`, together with the config snapshot used to build it. On each [create] call the
 * current config is compared against the cached one; if it differs the instance is rebuilt.
 * Rebuilding that changes the state family clears the previous instance's state.
 *
 * [evict] / [evictAll] drop cached instances.
 */
@Singleton
class CacherConfigurationFactory @Inject constructor(
    private val stateStore: PriceDiscoveryStateStore,
) {

    /**
     * Holds the config snapshot and floor prices that built `discovery`, so later calls can detect
     * a change by equality.
     */
    private data class CachedDiscovery(
        val config: PriceDiscoveryConfig,
        val discovery: PriceDiscovery,
        val floorPrices: Map<String, BigDecimal>,
    )

    /**
     * Keyed by adUnitId. priceDiscoveryFor is the only method that stores entries, and evict and
     * evictAll are the only ones that remove them.
     */
    private val cachedByAdUnit = ConcurrentHashMap<String, CachedDiscovery>()

    /**
     * Throws IllegalStateException for the first missing required field, with a message naming it
     * under configKey (for example "hDC.eA" or "fHC.eA"). fillsToSwitch, targetFillRates and
     * outlierZThreshold are passed on unchecked, null included; configKey is used only in these
     * messages.
     */
    private fun buildHybridDynamic(
        adUnitId: String,
        hybrid: HybridDynamicConfig,
        configKey: String,
    ): HybridDynamicPriceDiscovery {
        /**
         * Resolved before any required-field check, so how an unknown or absent cold-mode value is
         * handled is decided by fromBackendValue, not here.
         */
        val coldMode = HybridDynamicPriceDiscovery.ColdModeBehavior.fromBackendValue(hybrid.coldModeBehavior)
        val price = hybrid.price ?: error("hybrid price discovery requires $configKey.p")
        val emaAlpha = hybrid.emaAlpha ?: error("hybrid price discovery requires $configKey.eA")
        val adjustment = hybrid.adjustment ?: error("hybrid price discovery requires $configKey.a")
        val explorationFloors = hybrid.explorationFloors ?: error("hybrid price discovery requires $configKey.eF")
        val safeFloorPercent = hybrid.safeFloorPercent ?: error("hybrid price discovery requires $configKey.sFP")
        val fillsToSwitch = hybrid.fillsToSwitch
        val targetFillRates = hybrid.targetFillRates
        val learningRate = hybrid.learningRate ?: error("hybrid price discovery requires $configKey.lR")
        val priorStrength = hybrid.priorStrength ?: error("hybrid price discovery requires $configKey.pS")
        val outlierZThreshold = hybrid.outlierZThreshold
        return HybridDynamicPriceDiscovery(
            coldMode,
            price.toDouble(),
            emaAlpha,
            adjustment,
            explorationFloors,
            safeFloorPercent,
            fillsToSwitch,
            targetFillRates,
            learningRate,
            priorStrength,
            outlierZThreshold,
            adUnitId,
            stateStore,
        )
    }

    /**
     * Has no else branch, so a new PriceDiscoveryStrategy value will not compile until it gets a
     * branch here. Every missing sub-config or required field surfaces as IllegalStateException
     * from error().
     */
    private fun buildInnerPriceDiscovery(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        floorPrices: Map<String, BigDecimal>,
    ): PriceDiscovery =
        when (pdConfig.type) {
            // Built only from the config's call order and the floor-price map, with no adUnitId or
            // state store.
            PriceDiscoveryStrategy.FIXED -> {
                GenericFixedPriceDiscovery(
                    adCallOrder = pdConfig.adCallOrder,
                    floorPriceByAdCallId = floorPrices,
                )
            }
            PriceDiscoveryStrategy.DYNAMIC_SEARCH_POINTS -> {
                val points = pdConfig.searchPoints
                    ?: error("DYNAMIC_SEARCH_POINTS strategy requires searchPoints")
                val default = pdConfig.defaultPrice
                    ?: error("DYNAMIC_SEARCH_POINTS strategy requires defaultPrice")
                // An absent flag (null) counts as false.
                val penaltyBoxForced = pdConfig.penaltyBoxForced == true
                GenericDynamicPriceDiscovery(
                    searchPoints = points,
                    defaultPrice = default,
                    adUnitId = adUnitId,
                    stateStore = stateStore,
                    penaltyBoxForced = penaltyBoxForced,
                )
            }
            PriceDiscoveryStrategy.DYNAMIC_HYBRID -> {
                val hybrid = pdConfig.hybridDynamicConfig
                    ?: error("DYNAMIC_HYBRID strategy requires hDC config")
                buildHybridDynamic(adUnitId, hybrid, HYBRID_DYNAMIC_CONFIG_KEY)
            }
            // The fHC config is converted to the dynamic shape and built through
            // buildHybridDynamic, so its errors name "fHC.*" fields. An absent snapPercent becomes
            // 0.0.
            PriceDiscoveryStrategy.FIXED_HYBRID -> {
                val hybrid = pdConfig.fixedHybridConfig
                    ?: error("FIXED_HYBRID strategy requires fHC config")
                val snapPercent = hybrid.snapPercent ?: 0.0
                HybridFixedPriceDiscovery(
                    inner = buildHybridDynamic(
                        adUnitId = adUnitId,
                        hybrid = hybrid.toHybridDynamicConfig(),
                        configKey = FIXED_HYBRID_CONFIG_KEY,
                    ),
                    snapPercent = snapPercent,
                    floorPrices = floorPrices,
                )
            }
            PriceDiscoveryStrategy.UNIVERSAL_HYBRID -> {
                val hybrid = pdConfig.universalHybridConfig
                    ?: error("UNIVERSAL_HYBRID strategy requires uHC config")
                // snapPercentWide falls back to the resolved minimum. For example, snapPercent 5.0
                // with no wide value gives 5.0 for both, and no snapPercent at all gives 0.0 for
                // both. An absent fixedSearchDepthOnNoFill becomes 0.
                val minimumSnapPercent = hybrid.snapPercent ?: 0.0
                HybridUniversalPriceDiscovery(
                    inner = buildHybridDynamic(
                        adUnitId = adUnitId,
                        hybrid = hybrid.toHybridDynamicConfig(),
                        configKey = UNIVERSAL_HYBRID_CONFIG_KEY,
                    ),
                    snapPercent = minimumSnapPercent,
                    snapPercentWide = hybrid.snapPercentWide ?: minimumSnapPercent,
                    fixedSearchDepthOnNoFill = hybrid.fixedSearchDepthOnNoFill ?: 0,
                    floorPrices = floorPrices,
                )
            }
        }

    /**
     * The strategy instance is built first, then possibly wrapped, so the AdMob wrapper always
     * sits outermost.
     */
    private fun buildPriceDiscovery(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        floorPrices: Map<String, BigDecimal>,
    ): PriceDiscovery {
        val inner = buildInnerPriceDiscovery(adUnitId, pdConfig, floorPrices)
        return wrapWithAdMobIfNeeded(pdConfig, inner)
    }

    /**
     * An empty priority list, which is create's default, gives SimpleRetriever; any entry gives
     * QualityFirstRetriever with the list as passed.
     */
    private fun buildRetriever(priorityNetworks: List<String>): AdCacheRetriever {
        return if (priorityNetworks.isEmpty()) {
            SimpleRetriever()
        } else {
            QualityFirstRetriever(priorityNetworks)
        }
    }

    private fun logInternal(message: String) {
        YoLog.d("CacherConfigurationFactory", message)
    }

    /**
     * Returns a memoized [PriceDiscovery] for the ad unit, rebuilding it whenever the config
     * snapshot changes. The previous instance's state is cleared when the strategy's state
     * family changes.
     */
    private fun priceDiscoveryFor(
        adUnitId: String,
        pdConfig: PriceDiscoveryConfig,
        floorPrices: Map<String, BigDecimal>,
    ): PriceDiscovery {
        // A hit requires both the config and the floor prices to be equal, so changing either one
        // rebuilds the instance.
        val cached = cachedByAdUnit[adUnitId]
        // The cache key is `pdConfig` and `floorPrices` equality, so changed floor prices rebuild
        // the instance too.
        if (cached != null && cached.config == pdConfig && cached.floorPrices == floorPrices) {
            return cached.discovery
        }

        // type is non-null, because the when above has no null branch. previousType is therefore
        // non-null exactly when an entry existed, and the log below fires only on a rebuild, never
        // on the first build.
        val previousType = cached?.config?.type
        if (previousType != null) {
            logInternal("adUnit=$adUnitId priceDiscovery: config changed, rebuilding")
        }

        // Clears the old instance's state only when the state family differs. A rebuild within the
        // same family leaves the stored state untouched.
        if (previousType != null && cached != null && previousType.stateFamily != pdConfig.type.stateFamily) {
            logInternal(
                "adUnit=$adUnitId priceDiscovery: state family changed " +
                    "${previousType.stateFamily} -> ${pdConfig.type.stateFamily}, clearing state",
            )
            cached.discovery.clearState()
        }

        // The build runs after any clearState. If it throws, the old entry stays in the map, even
        // though its state may already have been cleared.
        val discovery = buildPriceDiscovery(adUnitId, pdConfig, floorPrices)
        cachedByAdUnit[adUnitId] = CachedDiscovery(pdConfig, discovery, floorPrices)
        return discovery
    }

    /**
     * A pricePoint makes the call Fixed at that floor; without one the call is Dynamic.
     */
    private fun AdCallConfig.resolveCallType(): AdCallType {
        val pp = pricePoint
        return if (pp != null) AdCallType.Fixed(floorPrice = pp) else AdCallType.Dynamic
    }

    /**
     * Returns null when the placement value is absent, blank, unparsable or an empty list. A
     * non-String value makes the cast throw. For example, "[1.5, 2.0]" yields AdMob with
     * BigDecimals 1.5 and 2.0.
     */
    private fun AdCallConfig.resolveInputExt(): AdCallInputExt? {
        val json = placement[WF_PRICE_POINTS_KEY] as String? ?: return null
        val points = json.takeIf { it.isNotBlank() }
            ?.let { runCatching { Json.parser.fromJson<List<Double>>(WF_PRICE_POINTS_TYPE, it) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        return AdCallInputExt.AdMob(points.map { it.toBigDecimal() })
    }

    /**
     * Missing timeout and max age fall back to AdCall's defaults. maxAgeSeconds 300, for example,
     * becomes a 5-minute Duration. The call id is the config's adCall string.
     */
    private fun AdCallConfig.toAdCall(): AdCall =
        AdCall(
            callType = resolveCallType(),
            loadTimeout = adapterLoadTimeout ?: AdCall.DEFAULT_AD_CALL_TIMEOUT,
            maxAge = maxAgeSeconds?.toDuration(DurationUnit.SECONDS) ?: AdCall.DEFAULT_MAX_AGE,
            inputExt = resolveInputExt(),
            id = adCall,
        )

    /**
     * Wrap with AdMobDynamicPriceDiscovery when an AdMob waterfall step count is declared via
     * `pdConfig.maxWaterfallCalls != null`, except for the strategies in [FIXED_STRATEGIES]
     * (FIXED, FIXED_HYBRID).
     */
    private fun wrapWithAdMobIfNeeded(
        pdConfig: PriceDiscoveryConfig,
        inner: PriceDiscovery,
    ): PriceDiscovery {
        // The null check runs first, so a fixed strategy with maxWaterfallCalls 3 returns its
        // inner instance unwrapped. DYNAMIC_HYBRID with 3 is wrapped with maxWFCalls 3.
        val waterfallCalls = pdConfig.maxWaterfallCalls ?: return inner
        if (pdConfig.type in FIXED_STRATEGIES) return inner
        return AdMobDynamicPriceDiscovery(innerPD = inner, maxWFCalls = waterfallCalls)
    }

    /**
     * Can throw IllegalStateException from the price-discovery build when a strategy's required
     * config is missing. In that case nothing new is cached.
     */
    internal fun create(
        adUnitId: String,
        config: YieldOptimizerConfig,
        adapterFactories: Map<String, () -> AdAdapter>,
        priorityNetworks: List<String> = emptyList(),
    ): CacherComponents {
        // Filtering keeps the order of adAdapterConfigs and drops any call that has no adapter
        // factory.
        val adCallConfigs = config.adAdapterConfigs
            .filter { it.adCall in adapterFactories }
            .map { it.toAdCall() }

        val cacherConfig = CacherConfiguration(
            adCalls = adCallConfigs,
            maxConcurrentAdCalls = config.cacherConfig.maxConcurrentAdCalls,
            timeoutGrace = config.cacherConfig.timeoutGraceSeconds.toDuration(DurationUnit.SECONDS),
            notificationTimeout = config.cacherConfig.callbackTimeoutSeconds?.toDuration(DurationUnit.SECONDS),
            adCacheCapacity = config.cacherConfig.adCacheCapacity,
            noFill = NoFillConfig(
                sleepAfterNoFillsEpsilon = config.cacherConfig.sleepAfterNoFillsEpsilon,
                epsilon = config.cacherConfig.epsilon,
                sleepAfterNoFillsGeneric = config.cacherConfig.sleepAfterNoFillsGeneric,
            ),
            minSettingFloorPriceThreshold = config.cacherConfig.minSettingFloorPriceThreshold,
            updateOn = PriceDiscoveryUpdateOn.fromBackendValue(config.cacherConfig.updateOn),
        )

        // Built from all ad-call configs, including those dropped above, so floor prices of calls
        // without a factory still reach price discovery and the cache key. If an adCall id
        // repeats, toMap keeps the last price.
        val allAdCallFloorPrices = config.adAdapterConfigs
            .mapNotNull { adCallConfig ->
                adCallConfig.pricePoint?.let { adCallConfig.adCall to it }
            }.toMap()

        val priceDiscovery = priceDiscoveryFor(adUnitId, config.priceDiscoveryConfig, allAdCallFloorPrices)
        // Keeps only the factories whose key matches a surviving AdCall id. Because adCallConfigs
        // was filtered by these keys, both sides end up matching.
        val factories = adapterFactories.filterKeys { key -> adCallConfigs.any { it.id == key } }
        val retriever = buildRetriever(priorityNetworks)

        return CacherComponents(
            configuration = cacherConfig,
            priceDiscovery = priceDiscovery,
            adapterFactories = factories,
            retriever = retriever,
        )
    }

    /**
     * Drops the cached [PriceDiscovery] for [adUnitId]. Does not clear persisted or in-memory
     * state on its own.
     */
    internal fun evict(adUnitId: String) {
        // With no entry left, the next create builds afresh and has no previous type, so it clears
        // no state.
        cachedByAdUnit.remove(adUnitId)
        logInternal("evict: adUnit=$adUnitId")
    }

    /** Drops all cached discoveries. */
    internal fun evictAll() {
        // As with evict, the next create for each ad unit builds without calling clearState.
        cachedByAdUnit.clear()
        logInternal("evictAll")
    }

    private companion object {
        /**
         * Placement key holding the AdMob waterfall price points as a JSON string. The three
         * config keys below appear only in error messages.
         */
        const val WF_PRICE_POINTS_KEY = "wCPs"
        const val UNIVERSAL_HYBRID_CONFIG_KEY = "uHC"
        const val HYBRID_DYNAMIC_CONFIG_KEY = "hDC"
        const val FIXED_HYBRID_CONFIG_KEY = "fHC"
        /**
         * Moshi type for List<Double> with boxed Double elements, used to parse the waterfall
         * price points.
         */
        val WF_PRICE_POINTS_TYPE: Type =
            Types.newParameterizedType(List::class.java, Double::class.javaObjectType)

        /**
         * Strategies that wrapWithAdMobIfNeeded never wraps, even when maxWaterfallCalls is set.
         */
        val FIXED_STRATEGIES = setOf(
            PriceDiscoveryStrategy.FIXED,
            PriceDiscoveryStrategy.FIXED_HYBRID,
        )
    }
}
