/*
 * Serves a rewarded ad whose creative won a real-time bid, loading and rendering it through
 * RtbProxy with an O7InventoryRendererAdapter and passing this object in as the callback for both
 * steps. loadAd picks the matching RTB context, sets the score from its price and starts the
 * creative load. The load callbacks then report loaded or failed to the base class. showAd checks
 * bid expiry and starts rendering, and the render callbacks become shown, failed, clicked,
 * completed and dismissed events. cleanupAdapter releases the proxy and renderer, and a later load
 * fails with OTHER.
 */
package com.elvelin.inventory.navidad.adapters.rtb.renderers

import android.app.Activity
import com.elvelin.inventory.api.adapter.errors.AdAdapterLoadErrors
import com.elvelin.inventory.api.adapter.errors.AdAdapterShowErrors
import com.elvelin.inventory.api.adapter.errors.AdRequestError
import com.elvelin.inventory.api.adapter.errors.AdShowError
import com.elvelin.inventory.api.core.CreativeApi
import com.elvelin.inventory.navidad.AppServices
import com.elvelin.inventory.navidad.adapters.rtb.RtbDataConsumerAdapter
import com.elvelin.inventory.navidad.adapters.rtb.RtbProxy
import com.elvelin.inventory.navidad.adapters.rtb.creative.O7InventoryRendererAdapter
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeLoadCallback
import com.elvelin.inventory.navidad.adapters.rtb.creative.RtbCreativeRenderCallback
import com.elvelin.inventory.navidad.ads.rewarded.RewardedBaseAdAdapter
import com.elvelin.inventory.navidad.core.adapters.AdapterCreationContext
import com.elvelin.inventory.navidad.core.adapters.dispatcher.AdAdapterCallbackDispatcher
import com.elvelin.inventory.navidad.core.common.mapOfNotNull
import com.elvelin.inventory.navidad.core.selection.getValidRtbContext
import com.elvelin.inventory.navidad.logging.logger

internal class RtbRendererRewardedAdapter(
    creationContext: AdapterCreationContext,
    appServices: AppServices,
    adAdapterCallbackDispatcher: AdAdapterCallbackDispatcher,
    private var o7InventoryRendererAdapter: O7InventoryRendererAdapter?,
    private val rtbProxy: RtbProxy
) : RewardedBaseAdAdapter(creationContext, appServices, adAdapterCallbackDispatcher), RtbDataConsumerAdapter,
    RtbCreativeLoadCallback, RtbCreativeRenderCallback {

    /**
     * Taken once at construction from the creation context's RTB data; only its priceThreshold is
     * used here.
     */
    private val adapterPayload = creationContext.rtb.adapterPayload

    override fun getCreativeApis(): CreativeApi? = null

    override fun getCallbackParameters(): Map<String, String>? {
        // Uses the winning bid's ad parameters from the selected RTB context; falls back to the
        // base parameters when the request context, its RTB context or the winning parameters are
        // null.
        return requestContext?.rtbContext?.winningBidAdParameters() ?: super.getCallbackParameters()
    }

    override fun getAdapterParameters(): Map<String, Any>? {
        // The price threshold is exposed under the key kvtT.
        return mapOfNotNull("kvtT" to adapterPayload.priceThreshold)
    }

    override fun loadAd(activity: Activity) {
        logger().debug("loadAd() - Entry")

        // If several contexts list this provider among their renderer ids, the last one wins; a
        // null bidder or null rendererIds counts as no match.
        val rtbContext = requestContext?.rtbContexts?.lastOrNull {
            it.bidder?.rendererIds?.contains(adProviderId) ?: false
        }

        if (rtbContext != null) {
            // Only a positive price replaces the score, so a price of 0 leaves the previous score
            // unchanged.
            if (rtbContext.price > 0) {
                score = rtbContext.price
            }
            // A local copy lets the null check smart-cast, because the property is a var that
            // cleanupAdapter sets to null.
            val o7InventoryRendererAdapter = o7InventoryRendererAdapter
            if (o7InventoryRendererAdapter != null) {
                rtbProxy.loadCreative(o7InventoryRendererAdapter, rtbContext, activity, this)
            } else {
                logger().debug("Load failed for $adProviderId and network: $adNetworkName")
                invokeAdLoadFailed(
                    AdRequestError(
                        AdAdapterLoadErrors.OTHER, "O7InventoryRendererAdapter already cleaned up"
                    )
                )
            }
        } else {
            // No RTB context names this provider as a renderer, so the load ends as NO_FILL.
            logger().debug("Load failed for $adProviderId and network: $adNetworkName")
            invokeAdLoadFailed(AdRequestError(AdAdapterLoadErrors.NO_FILL, "Failed to load ad for RTB renderer."))
        }

        logger().debug("loadAd() - Exit")
    }

    override fun showAd(activity: Activity) {
        logger().debug("showAd() - Entry")

        // Expiry is checked on the request's selected rtbContext, not the one found in loadAd; a
        // null context skips the check because only true aborts.
        if (requestContext?.rtbContext?.bidExpired() == true) {
            invokeAdShowFailed(
                AdShowError(
                    AdAdapterShowErrors.AD_EXPIRED, "RtbRenderer Rewarded ad bid expiration reached"
                )
            )
            return
        }

        // Shown is reported before rendering starts, and invokeAdShownCallback follows later in
        // onCreativeRenderSuccess.
        invokeAdShown()
        // Requires that cleanupAdapter has not run yet, because the !! throws on a null renderer.
        rtbProxy.renderCreative(o7InventoryRendererAdapter!!, this)

        logger().debug("showAd() - Exit")
    }

    override fun cleanupAdapter() {
        logger().debug("cleanupAdapter() - Entry")
        // The proxy is cleaned up first, then the renderer. Nulling the renderer makes a later
        // loadAd fail with OTHER.
        rtbProxy.cleanup()
        o7InventoryRendererAdapter?.cleanUp()
        o7InventoryRendererAdapter = null
    }

    override fun onCreativeLoadSuccess() {
        logger().debug("onCreativeLoadSuccess() - Entry")
        // Revenue data is set from the valid RTB context for this adapter before the loaded event
        // is raised.
        requestContext?.let { it.setRevenueDataFromRtbContext(it.getValidRtbContext(this)) }
        invokeAdLoaded()
        logger().debug("onCreativeLoadSuccess() - Exit")
    }

    override fun onCreativeLoadFailure(error: AdAdapterLoadErrors, errorMessage: String?) {
        logger().debug("onCreativeLoadFailure() - Entry")
        // The error code passes through unchanged; a null message appears as "null" in the
        // prefixed text.
        invokeAdLoadFailed(AdRequestError(error, "CreativeLoadFail - $errorMessage"))
        logger().debug("onCreativeLoadFailure() - Exit")
    }

    override fun onCreativeRenderSuccess() {
        logger().debug("onCreativeRenderSuccess() - Entry")
        invokeAdShownCallback()
        logger().debug("onCreativeRenderSuccess() - Exit")
    }

    override fun onCreativeRenderFailure(adapterShowError: AdAdapterShowErrors, errorMessage: String) {
        logger().debug("onCreativeRenderFailure() - Entry")
        invokeAdShowFailed(AdShowError(adapterShowError, errorMessage))
        logger().debug("onCreativeRenderFailure() - Exit")
    }

    override fun onCreativeRenderClicked() {
        logger().debug("onCreativeRenderClicked() - Entry")
        invokeAdClicked()
        logger().debug("onCreativeRenderClicked() - Exit")
    }

    override fun onCreativeRenderCompleted() {
        logger().debug("onCreativeRenderCompleted() - Entry")
        invokeAdCompleted()
        logger().debug("onCreativeRenderCompleted() - Exit")
    }

    override fun onCreativeRenderClosed() {
        logger().debug("onCreativeRenderClosed() - Entry")
        invokeAdDismissed(true)
        logger().debug("onCreativeRenderClosed() - Exit")
    }
}
