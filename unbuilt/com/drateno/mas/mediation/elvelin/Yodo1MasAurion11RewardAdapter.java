/*
 * Connects a third-party rewarded ad SDK to the mediation reward adapter base class.
 * loadRewardAdvert creates an SDK rewarded ad on the main thread, attaches the one shared listener
 * and starts the load. The listener turns each SDK event into the matching base-class callback.
 * Before the load, open and revenue callbacks, it copies the event's impression data onto the
 * adapter. On load failure, show failure and close it drops the ad and resets that data. The
 * rewardedAd field is the state shared by load, show, destroy and the listener.
 */
package com.drateno.mas.mediation.elvelin;

import android.app.Activity;
import android.text.TextUtils;

import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.RewardedAd;
import com.elvelin.sirius.api.RewardedAdListener;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.sdk.A11;
import com.drateno.mas.Yodo1Mas;
import com.drateno.mas.Yodo1MasLog;
import com.drateno.mas.error.Yodo1MasError;
import com.drateno.mas.mediation.Yodo1MasAdapterBase;
import com.drateno.mas.reward.Yodo1MasRewardAdapterBase;
import com.drateno.mas.utils.Yodo1MasAdRequestTrackUtil;

public class Yodo1MasAurion11RewardAdapter extends Yodo1MasRewardAdapterBase {

    /**
     * Assigned only inside the main-thread runnable in loadRewardAdvert and cleared by
     * releaseRewardedAd, so null means there is no ad to show.
     */
    private RewardedAd rewardedAd;

    /**
     * Every ad this adapter creates gets this same instance, and releaseRewardedAd detaches it
     * from the old ad before dropping the reference.
     */
    private final RewardedAdListener adListener = new RewardedAdListener() {
        @Override
        public void onRewardedAdLoaded(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdLoaded, rewarded: " + adUnitId + ", " +
                    Yodo1MasAurion11Util.formatAdImpressionValue(adInfo));
            Yodo1MasAurion11AdInfo sdkAdInfo = Yodo1MasAurion11Util.toAdInfo(adUnitId, adInfo);
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11RewardAdapter.this, sdkAdInfo);
            // The request is recorded as successful before callbackLoad, so the load callback is
            // given this result.
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Reward, advertCode, adSource, getAdUnitId(), true, getAdLoadDuration(), null, null);
            callbackLoad(adRequestResult);
        }

        @Override
        public void onRewardedAdLoadFailed(LoadError loadError) {
            String adUnitId = getAdUnitId();
            String errorMessage = Yodo1MasAurion11Util.mapLoadError(loadError);
            Yodo1MasLog.d(TAG, "method: onRewardedAdFailedToLoad, rewarded: " + adUnitId + ", error: " + errorMessage);
            // The adapter releases the ad and clears its revenue fields before reporting, so
            // isRewardAdLoaded is false and no leftover revenue goes out with the error.
            releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);
            // Load failures use -600202 and show failures use -600201, which lets callers tell the
            // two apart.
            Yodo1MasError error = new Yodo1MasError(-600202, errorMessage);
            adRequestResult = Yodo1MasAdRequestTrackUtil.getMediationAdRequestResult(Yodo1Mas.AdType.Reward, advertCode, adSource, getAdUnitId(), false, getAdLoadDuration(), null, errorMessage);
            callbackError(error, 0, errorMessage, adRequestResult);
        }

        @Override
        public void onRewardedAdRevenue(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdRevenue, rewarded: " + adUnitId + ", " +
                    Yodo1MasAurion11Util.formatAdImpressionValue(adInfo));
            Yodo1MasAurion11AdInfo sdkAdInfo = Yodo1MasAurion11Util.toAdInfo(adUnitId, adInfo);
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11RewardAdapter.this, sdkAdInfo);
            // Revenue is refreshed from this event's AdInfo first, so the pay-revenue callback
            // reads this impression's values.
            callbackPayRevenue();
        }

        @Override
        public void onRewardedAdShown(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdShown, rewarded: " + adUnitId + ", " +
                    Yodo1MasAurion11Util.formatAdImpressionValue(adInfo));
            Yodo1MasAurion11AdInfo sdkAdInfo = Yodo1MasAurion11Util.toAdInfo(adUnitId, adInfo);
            Yodo1MasAurion11Util.applyAdInfo(Yodo1MasAurion11RewardAdapter.this, sdkAdInfo);
            callbackOpen();
        }

        @Override
        public void onRewardedAdShowFailed(AdInfo adInfo, ShowError showError) {
            String errorMessage = Yodo1MasAurion11Util.mapShowError(showError);
            Yodo1MasLog.d(TAG, "method: onRewardedAdFailedToShow, error: " + errorMessage);
            releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);
            Yodo1MasError error = new Yodo1MasError(-600201, errorMessage);
            // Unlike a load failure, a show failure passes no request-tracking result.
            callbackError(error, 0, errorMessage, null);
        }

        @Override
        public void onRewardedAdRewardEarned(AdInfo adInfo) {
            Yodo1MasLog.d(TAG, "method: onRewardedAdEarned, rewarded: " + getAdUnitId());
            callbackEarned();
        }

        @Override
        public void onRewardedAdClicked(AdInfo adInfo) {
            Yodo1MasLog.d(TAG, "method: onRewardedAdClicked, rewarded: " + getAdUnitId());
            callbackClick();
        }

        @Override
        public void onRewardedAdClosed(AdInfo adInfo) {
            String adUnitId = getAdUnitId();
            Yodo1MasLog.d(TAG, "method: onRewardedAdClosed, rewarded: " + adUnitId);
            // A closed ad is not reused, so the next show needs a new load.
            releaseRewardedAd();
            Yodo1MasAurion11Util.resetAdInfo(Yodo1MasAurion11RewardAdapter.this);
            callbackClose();
        }
    };

    public Yodo1MasAurion11RewardAdapter(Yodo1MasAdapterBase.AdId adId) {
        super(adId);
    }

    @Override
    public void destroy() {
        super.destroy();
        releaseRewardedAd();
    }

    @Override
    public boolean isRewardAdLoaded() {
        // Both a live SDK object and the base-class loaded state are needed to report the ad as
        // loaded.
        return rewardedAd != null && super.isRewardAdLoaded();
    }

    @Override
    public void loadRewardAdvert(Activity activity) {
        super.loadRewardAdvert(activity);

        String adUnitId = getAdUnitId();
        // With an empty ad unit id, only the base-class load runs and no SDK request is made.
        if (TextUtils.isEmpty(adUnitId)) {
            return;
        }
        // The status is set to LOADING before the runnable is posted, so a repeat call that comes
        // before the runnable runs also returns here.
        if (rewardStatus == Yodo1MasAdapterBase.AdvertStatus.LOADING) {
            return;
        }
        // destroy calls the base-class destroy and detaches any previous ad before the new one is
        // created.
        destroy();

        Yodo1MasLog.d(TAG, "method: loadRewardAdvert, loading reward ad...");
        rewardStatus = Yodo1MasAdapterBase.AdvertStatus.LOADING;
        adLoadStartTimeStamp = System.currentTimeMillis();

        // Off the main thread this is only posted, so rewardedAd may still be null when
        // loadRewardAdvert returns.
        Yodo1MasAurion11Util.runOnMainThread(() -> {
            rewardedAd = A11.INSTANCE.getRewardedAd(adUnitId);
            rewardedAd.setListener(adListener);
            rewardedAd.load(activity);
        });
    }

    @Override
    public void showRewardAdvertFromActivity(Activity activity) {
        super.showRewardAdvertFromActivity(activity);

        if (!isRewardAdLoaded()) return;
        if (rewardedAd == null) return;

        Yodo1MasLog.d(TAG, "method: showRewardAdvert, show reward ad...");
        // The lambda reads the field when it runs on the main thread, not when it is posted.
        Yodo1MasAurion11Util.runOnMainThread(() -> rewardedAd.show(activity));
    }

    /**
     * Calling this again when no ad is held does nothing.
     */
    private void releaseRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.setListener(null);
            rewardedAd = null;
        }
    }
}
