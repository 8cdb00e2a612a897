/*
 * Holds the state of a single ad request: the selection it belongs to, RTB contexts,
 * tail-mediation values, event timestamps and a map of extra parameters. Any assignment to
 * extraParams goes through its setter, which also pushes a RevenueData into the revenue StateFlow
 * when the map has a String "type". The three set* methods fill extraParams from an RtbContext or
 * a RevenueData. Derived getters such as revenuePrice and valuationMethod read that map.
 */
package com.elvelin.inventory.navidad.core.selection

import com.elvelin.felis.base.logger.client
import com.elvelin.inventory.api.core.AdUnits
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.adapters.rtb.communication.RtbContext
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.events.types.AdInfoEventData
import com.elvelin.inventory.navidad.core.selection.context.SelectionContext
import com.elvelin.sirius.api.ValuationMethod
import java.math.BigDecimal
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

class RequestContext(
    val requestId: Long = shortTimestamp(),
    val selectionContext: SelectionContext,
    val requestIndex: Int,
    val adUnit: AdUnits,
    val isRtbDataConsumer: Boolean = false,
    val rtbContexts : List<RtbContext>? = null,
    val useSplitCallbackDispatcher: Boolean = false,
    var tailMediationPartner: String? = null,
    val tailMediationScore: Double? = null,
    val tailMediationAdjustmentFactor: Double? = null,
    val adjustmentFactor: Double? = null,
    val blockFloorPrice: Double? = null,
    val adMobWaterfallCeil: Double? = null
) {
    // Timestamp getters below lazily stamp the current time on first read if unset
    var adRequestedTimestamp: Long = 0
        get() {
            // Zero is the unset marker, so assigning 0 makes the next read stamp the current time
            // again.
            if(field == 0L) field = timestamp()

            return field
        }

    var adLoadResolvedTimestamp: Long = 0
        get() {
            if(field == 0L) field = timestamp()
            return field
        }

    var adShowResolvedTimestamp: Long = 0
        get() {
            if(field == 0L) field = timestamp()
            return field
        }

    var adEndedTimestamp: Long = 0
        get() {
            if(field == 0L) field = timestamp()
            return field
        }

    var adRetrievedTimestamp: Long = 0
        get() {
            if(field == 0L) field = timestamp()
            return field
        }

    var adRewardedTimestamp: Long = 0
        get() {
            if(field == 0L) field = timestamp()
            return field
        }

    var adExpandedTimestamp: Long = 0

    var adClickedTimestamp: Long = 0
        get() {
            if(field == 0L) field = timestamp()
            return field
        }

    var storedTimestamp: Long = 0L

    var cacherId: String? = null

    var tailMediationCreativeId: String? = null

    var tailMediationRevenue: String? = null

    var tailMediationPricePrecision: String? = null

    /**
     * Computed once at construction, so a score of 0.0 becomes null here.
     */
    val nonZeroTailMediationScore: Double? = tailMediationScore?.takeIf { it != 0.0 }

    /**
     * Null when the request is not an RTB consumer; otherwise true only if RTB contexts were
     * supplied.
     */
    val isPreloaded: Boolean? = if(isRtbDataConsumer) rtbContexts != null else null

    var extraParams: Map<String,Any>? = null
        set(params) {
            field = params
            if(params != null) toRevenueData(params)?.let {
                _revenue.value = it
            }
        }

    val customParameters
        get() = this.selectionContext.selectorControllerContext.customParameters

    /**
     * Merges targeting from every RTB context in list order, so later contexts overwrite keys they
     * share with earlier ones; an empty result becomes null.
     */
    val customTargeting: Map<String, List<String>>?
        get() = mutableMapOf<String, List<String>>()
            .apply { rtbContexts?.forEach { putAll(it.customTargeting) } }
            .takeIf { it.isNotEmpty() }


    private val _revenue = MutableStateFlow<RevenueData?>(null)
    val revenue: StateFlow<RevenueData?> = _revenue.asStateFlow()

    val revenuePartner
        get() = extraParams?.get("revenuePartner") as String?

    val revenuePrice
        get() = runCatching {
            (extraParams?.get("price") as String?)?.takeIf { it.isNotBlank() }?.let { BigDecimal(it) }
        }.onFailure {
            // The cast also runs inside runCatching, so a non-String price fails here like
            // unparseable text, and the getter returns null; a missing or blank price gives null
            // without logging.
            Timber.client("request-context").e(it, "Could not parse price value")
        }.getOrNull()


    /**
     * The last RTB context in the list is treated as the current one.
     */
    val rtbContext get() = rtbContexts?.lastOrNull()

    val adSelectorId get() = selectionContext.adSelectorId

    val selectionId get() = selectionContext.selectionId

    val valuationCurrency: String?
        get() = extraParams?.get("priceCurrency") as String?

    val valuationMethod: ValuationMethod?
        get() = (extraParams?.get("pricePrecision") as String?)?.let {
            AdInfoEventData.PricePrecision.getFromString(it)?.toApi()
        }

    var rtbCreativeApis: List<CreativeApi>? = null

    var rtbImpressionExtension: Map<String, Any>? = null

    data class RevenueData(
        val type: String,
        val price: String?,
        val pricePrecision: String?,
        val revenuePartner: String?
    )

    fun onAdResultStored() {
        storedTimestamp = System.currentTimeMillis()
    }

    private fun toRevenueData(params: Map<String,Any>) : RevenueData? {
        // Without a String "type" no RevenueData is built, and the revenue flow keeps its previous
        // value.
        val type = params["type"] as? String ?: return null
        val price = params["price"] as? String
        val pricePrecision = params["pricePrecision"] as? String
        val revenuePartner = params["revenuePartner"] as? String
        return RevenueData(type, price, pricePrecision, revenuePartner)
    }

    fun setExtraParamsFromRtbContext(rtbContext: RtbContext?) {
        // Replaces the whole map; a null context or no winning-bid parameters gives an empty map,
        // which leaves the revenue flow unchanged.
        extraParams = rtbContext?.winningBidAdParameters()?.mapValues { it.value!!  }?.toMutableMap() ?: mutableMapOf()
    }

    fun setRevenueData(revenueData: RevenueData) {
        // Existing parameters are kept and the revenue keys replace any with the same name; the
        // assignment runs the setter, so the revenue flow receives the new type.
        extraParams = (extraParams ?: mapOf()) + revenueData.let { revD ->
            mapOfNotNull(
                "type" to revD.type,
                "price" to revD.price,
                "pricePrecision" to revD.pricePrecision,
                "revenuePartner" to revD.revenuePartner,
            )
        }
    }

    fun setRevenueDataFromRtbContext(rtbContext: RtbContext?) {
        // Unlike setExtraParamsFromRtbContext, a null context leaves extraParams as it is.
        if(rtbContext == null) return

        // The winning-bid parameters go in first, so the type, price and precision entries put
        // after them win on duplicate keys.
        extraParams = buildMap<String, Any> {
            putAll(rtbContext.winningBidAdParameters())
            put("type", AdInfoEventData.Type.IMPRESSION_EVENT.systemName)
            // The English locale keeps a dot as the decimal separator; a price of 2500.0 becomes
            // "2.5000000000".
            put("price", "%.10f".format(Locale.ENGLISH, rtbContext.price.div(1000)))
            put("pricePrecision", AdInfoEventData.PricePrecision.PRECISE.o7name)
            // With a blank or missing currency, any priceCurrency taken from the winning-bid
            // parameters stays in the map.
            rtbContext.currency?.takeIf { it.isNotBlank() }?.let { put("priceCurrency", it)  }
        }
    }
}
