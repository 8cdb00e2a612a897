/*
 * Wraps the AppLovin SDK calls for loading, checking and showing banner, interstitial and rewarded
 * ads, and holds no state of its own. A zone id that is null or blank makes each loader use the
 * SDK's default request instead of a zone request. Interstitial loads return nothing: the loaded
 * ad reaches the caller's load listener and must then be passed to showInterstitialAd. Rewarded
 * loads return the incentivized object, which the caller keeps for isReadyRewardedAd and
 * showRewardedAd.
 */
package com.elvelin.inventory.navidad.adapters.applovin

import android.app.Activity

import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdRewardListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinSdk
import com.elvelin.inventory.navidad.adapters.BaseProxy

object ApplovinProxy : BaseProxy() {

    /**
     * The SDK is looked up from the application context on every call rather than cached in this
     * object.
     */
    private fun getSdkInstance(activity: Activity): AppLovinSdk = AppLovinSdk.getInstance(activity.applicationContext)

    fun bannerRenderAd(appLovinAdView: AppLovinAdView, appLovinAd: AppLovinAd?) = appLovinAdView.renderAd(appLovinAd)
    /**
     * Only checks that the view exists, not that an ad has been rendered into it.
     */
    fun isBannerReady(bannerAdView: AppLovinAdView?) = (bannerAdView != null)
    /**
     * The null check short-circuits, so isAdReadyToDisplay is read only on a real object.
     */
    fun isReadyRewardedAd(appLovinIncentivizedInterstitial: AppLovinIncentivizedInterstitial?) = (appLovinIncentivizedInterstitial != null) && appLovinIncentivizedInterstitial.isAdReadyToDisplay

    fun loadBannerAd(
            activity: Activity,
            sdk: AppLovinSdk,
            zoneId: String?,
            appLovinAdDisplayListener: AppLovinAdDisplayListener?,
            appLovinAdLoadListener: AppLovinAdLoadListener?,
            appLovinAdClickListener: AppLovinAdClickListener?,
    ): AppLovinAdView {
        // The view only gets the listeners; the load below goes through the ad service, so the ad
        // arrives in appLovinAdLoadListener and has to be put into this view, for example with
        // bannerRenderAd.
        val bannerAdView = AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity)
        bannerAdView.setAdClickListener(appLovinAdClickListener)
        bannerAdView.setAdDisplayListener(appLovinAdDisplayListener)
        bannerAdView.setAdLoadListener(appLovinAdLoadListener)

        // The trim predicate drops every character with a code at or below a space, so a zone id
        // like " \t" counts as blank and falls back to a size-based load.
        if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
            sdk.adService.loadNextAd(AppLovinAdSize.BANNER, appLovinAdLoadListener)
        } else {
            sdk.adService.loadNextAdForZoneId(zoneId, appLovinAdLoadListener)
        }

        return bannerAdView
    }

    fun loadInterstitialAd(
        activity: Activity,
        zoneId: String?,
        appLovinAdLoadListener: AppLovinAdLoadListener?
    ) {
        val sdkInstance = getSdkInstance(activity)

        if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty()) {
            // Nothing is returned here; the caller keeps the ad handed to the load listener for a
            // later showInterstitialAd.
            sdkInstance.adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, appLovinAdLoadListener)
        } else {
            sdkInstance.adService.loadNextAdForZoneId(zoneId, appLovinAdLoadListener)
        }
    }

    fun loadRewardedAd(
            activity: Activity,
            zoneId: String?,
            appLovinAdLoadListener: AppLovinAdLoadListener?
    ): AppLovinIncentivizedInterstitial {
        val rewardedAd =
                if (zoneId == null || zoneId.trim { it <= ' ' }.isEmpty())
                    // With no usable zone id, the rewarded object is created without a zone.
                    AppLovinIncentivizedInterstitial.create(getSdkInstance(activity))
                else
                    AppLovinIncentivizedInterstitial.create(zoneId, getSdkInstance(activity))

        // Preloading starts here; readiness is later checked through isReadyRewardedAd.
        rewardedAd.preload(appLovinAdLoadListener)
        return rewardedAd
    }

    fun showInterstitialAd(
            activity: Activity,
            appLovinAd: AppLovinAd?,
            appLovinAdDisplayListener: AppLovinAdDisplayListener?,
            appLovinAdLoadListener: AppLovinAdLoadListener?,
            appLovinAdClickListener: AppLovinAdClickListener?,
            appLovinAdVideoPlaybackListener: AppLovinAdVideoPlaybackListener?,
    ): Boolean {
        // A null ad returns false without creating a dialog.
        if (appLovinAd != null) {
            // A new interstitial dialog with fresh listeners is built on each call.
            val adDialog = AppLovinInterstitialAd.create(getSdkInstance(activity), activity.applicationContext)
            adDialog.setAdDisplayListener(appLovinAdDisplayListener)
            adDialog.setAdClickListener(appLovinAdClickListener)
            adDialog.setAdLoadListener(appLovinAdLoadListener)
            adDialog.setAdVideoPlaybackListener(appLovinAdVideoPlaybackListener)
            adDialog.showAndRender(appLovinAd)
            return true
        }
        return false
    }

    fun showRewardedAd(
            activity: Activity?,
            appLovinIncentivizedInterstitial: AppLovinIncentivizedInterstitial?,
            appLovinAdDisplayListener: AppLovinAdDisplayListener?,
            appLovinAdRewardListener: AppLovinAdRewardListener?,
            appLovinAdVideoPlaybackListener: AppLovinAdVideoPlaybackListener?,
            appLovinAdClickListener: AppLovinAdClickListener?,
    ): Boolean {
        // True means show was called on a non-null object, not that an ad was ready to display.
        if (appLovinIncentivizedInterstitial != null) {
            appLovinIncentivizedInterstitial.show(
                    activity,
                    appLovinAdRewardListener,
                    appLovinAdVideoPlaybackListener,
                    appLovinAdDisplayListener,
                    appLovinAdClickListener
            )
            return true
        }
        return false
    }

}
