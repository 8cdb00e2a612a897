/*
 * Adapts a fixed set of priced mediation groups to PriceDiscovery by letting an inner
 * HybridUniversalPriceDiscovery do the choosing. Construction validates and dedups the groups and
 * turns each into a fixed-price AdCall. next shows the inner only those calls in a virtual
 * context, then attaches its pick to a free ad-unit from the real context. update and clearState
 * forward to the inner, which holds all learned state, and makeEventData nests the inner's event
 * data.
 */
package com.elvelin.inventory.navidad.core.pricediscovery

import com.elvelin.inventory.navidad.core.pricediscovery.hybrid.HybridUniversalPriceDiscovery
import com.elvelin.inventory.navidad.core.yieldoptimizer.YoLog
import java.math.BigDecimal

/**
 * A [PriceDiscovery] over AdMob Pro's fixed-price mediation groups. Each mediation group is
 * presented to the inner [HybridUniversalPriceDiscovery] as a FIXED-price call, and the
 * inner's price feedback (updates) flows back to it.
 *
 * A MediationGroup is NOT a distinct ad-unit id. `next` picks a group through the inner
 * discovery, then maps it onto a free AdMob Pro ad-unit taken from the context, returning a
 * copy of that ad-unit call whose outputExt is an [AdCallOutputExt.AdMobPro] carrying the
 * picked mediation group.
 */
 class AdMobProPriceDiscovery(
    groups: List<MediationGroup>,
    private val inner: HybridUniversalPriceDiscovery
) : PriceDiscovery {

    private companion object {
        const val CONTEXT_TYPE = "adMobPro"
        const val CONTEXT_VERSION = "1.0.0"
        const val INNER_DATA_KEY = "iPD"

        const val ACTIVE_MARKER_ID = "admob-pro-active-marker"

        /**
         * Mediation-group ids are expected to contain ASCII letters/digits/underscore only;
         * other ids are kept but logged.
         */
        val SAFE_ID_REGEX = Regex("[A-Za-z0-9_]+")

    }

    private val groups: List<MediationGroup> = groups
        .filter {
            // A negative price drops the group, but zero is kept. An id that fails SAFE_ID_REGEX,
            // such as one with a hyphen, is logged yet still kept when its price is valid.
            val valid = it.price.signum() >= 0
            if (!valid) logInternalE("init: mediation group '${it.id}' has invalid price ${it.price.toLogString()}, dropped")
            if (!SAFE_ID_REGEX.matches(it.id)) logInternalE("init: mediation group id '${it.id}' has characters outside [A-Za-z0-9_]")
            valid
        }
        .distinctBy { it.id.lowercase() }
        .also {
            // Invalid and duplicate groups are counted together against the constructor argument.
            // distinctBy finds duplicates case-insensitively and keeps the first, so 'Gold'
            // followed by 'gold' leaves only 'Gold'.
            if (it.size != groups.size) {
                logInternalE("init: ${groups.size - it.size} invalid/duplicate mediation groups dropped")
            }
            // Throws IllegalArgumentException at construction when the input is empty or every
            // group was dropped, so next and update always have a group.
            require(it.isNotEmpty()) { "AdMobProPriceDiscovery requires at least one valid mediation group" }
        }

    // A MediationGroup is not an AdCall; each is presented to the inner discovery as a
    // fixed-price call carrying the group id and the group's known price.
    private val groupCalls: List<AdCall> = this.groups.map {
        // The AdCall id is the group id, which is how next maps the inner's pick back to its
        // group.
        AdCall(id = it.id, callType = AdCallType.Fixed(it.price))
    }

    init {
        logInternal("init: groups=${this.groups.map { "${it.id}@${it.price.toLogString()}" }}")
    }

    // Stand-in active call, passed to the inner discovery whenever the real context has
    // active calls.
    private val virtualActive = listOf(AdCall(id = ACTIVE_MARKER_ID, callType = AdCallType.Dynamic))

    private fun logInternal(log: String) = YoLog.d("AdMobProPriceDiscovery", log)
    private fun logInternalE(log: String) = YoLog.e("AdMobProPriceDiscovery", log)

    override fun clearState() {
        logInternal("clearState")
        inner.clearState()
    }

    override fun makeEventData(outputExt: AdCallOutputExt?): Map<String, Any> {
        // Every event carries the full id-to-price map. 'rG' is added only for AdMobPro output:
        // group g1 at 0.5 adds rG = {g1: 0.5}, while null or other output gives the base map.
        val mGs = groups.associate { it.id to it.price }
        val base = mapOf(
            "v" to CONTEXT_VERSION,
            "t" to CONTEXT_TYPE,
            "mGs" to mGs,
            INNER_DATA_KEY to inner.makeEventData()
        )
        return when (outputExt) {
            is AdCallOutputExt.AdMobPro -> base + mapOf("rG" to mapOf(outputExt.mediationGroupId to outputExt.mediationGroupPrice))
            else -> base
        }
    }

    override fun next(context: PriceDiscoveryContext, floorPrice: BigDecimal): Pair<AdCall, BigDecimal>? {
        // The probe needs a concrete ad-unit to carry the request.
        val adCall = context.randomAdMobProCall ?: run {
            logInternal("next: no free AdMobPro ad-unit in the pool; nothing to probe with")
            return null
        }

        // The inner sees the group calls plus one dynamic marker whenever any real call is active,
        // so it learns whether calls are active but not which ones.
        val virtualContext = context.virtualize(groupCalls, if (context.anyActiveCalls()) virtualActive else emptyList())

        val (call, providerPrice) = inner.next(virtualContext, floorPrice) ?: run {
            logInternal("next: inner picked no mediation group, floorPrice=${floorPrice.toLogString()}, context=$context")
            return null
        }

        val group = groups.find { it.id == call.id } ?: run {
            logInternalE("next: inner returned call '${call.id}', which is not a mediation group; dropping the probe")
            return null
        }
        // compareTo ignores scale, so 1.0 and 1.00 match. A real mismatch is only logged: the pair
        // still returns providerPrice, while the output carries group.price.
        if (providerPrice.compareTo(group.price) != 0) {
            logInternalE("next: mediation group '${group.id}' priced at ${group.price.toLogString()} was served at ${providerPrice.toLogString()}")
        }
        logInternal("next: ad-unit '${adCall.id}' -> mediation group '${group.id}' at ${providerPrice.toLogString()}")
        // Probe through the ad-unit, tagged with the picked mediation group.
        return adCall.copy(outputExt = AdCallOutputExt.AdMobPro(group.id, group.price)) to providerPrice
    }

    override fun update(adCallId: String, requestedPrice: BigDecimal, result: AdCallResult) {
        // adCallId is the ad-unit that carried the probe. The first group whose price numerically
        // equals requestedPrice stands for the pick, and the inner gets its id (the id of its own
        // group call), or adCallId when no group matches, with the price unchanged.
        val group = groups.find { it.price.compareTo(requestedPrice) == 0 }
        logInternal("update: adCallID=$adCallId, mediationGroup='${group?.id ?: "unknown"}', requestedPrice=${requestedPrice.toLogString()}, result=$result")
        inner.update(group?.id ?: adCallId, requestedPrice, result)
    }
}
