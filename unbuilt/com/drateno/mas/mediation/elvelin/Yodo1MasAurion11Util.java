/*
 * Stateless helpers for the rewarded adapter; the private constructor keeps the class from being
 * instantiated. toAdInfo reads an SDK AdInfo into a Yodo1MasAurion11AdInfo, and applyAdInfo copies
 * it onto the adapter's source and revenue fields. resetAdInfo clears those revenue fields again
 * when an ad is dropped. The map helpers turn SDK enums into strings, and runOnMainThread makes
 * sure SDK calls are made on the main thread.
 */
package com.drateno.mas.mediation.elvelin;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvelin.sirius.api.AdImpressionValue;
import com.elvelin.sirius.api.AdInfo;
import com.elvelin.sirius.api.LoadError;
import com.elvelin.sirius.api.ShowError;
import com.elvelin.sirius.api.ValuationMethod;
import com.drateno.mas.ad.Yodo1MasAdAdapterBase;

import java.math.BigDecimal;

final class Yodo1MasAurion11Util {

    /**
     * Bound to the main looper when the class loads, so anything posted through it runs on the
     * main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private Yodo1MasAurion11Util() {
    }

    static void applyAdInfo(Yodo1MasAdAdapterBase adapter, Yodo1MasAurion11AdInfo adInfo) {
        adapter.adSource = adInfo.adNetworkName;
        adapter.adSourceUnitId = adInfo.adCallId;
        adapter.revenue = adInfo.revenue;
        // The price is revenue per thousand impressions; for example, a revenue of 0.0025 gives a
        // price of 2.5.
        adapter.price = adInfo.revenue * 1000;
        // A null or empty currency leaves the adapter's current currency unchanged.
        if (!TextUtils.isEmpty(adInfo.currency)) {
            adapter.currency = adInfo.currency;
        }
        adapter.revenuePrecision = adInfo.precision;
    }

    static String formatAdImpressionValue(AdInfo adInfo) {
        String callId = adInfo.getAdCallId();
        String adapter = adInfo.getSdkAdapter();
        String source = adInfo.getAdNetworkName();
        // Missing parts are printed as the text null instead of being left out.
        return "adCallId=" + (callId != null ? callId : "null")
                + ", sdkAdapter=" + (adapter != null ? adapter : "null")
                + ", adNetworkName=" + (source != null ? source : "null");
    }

    static String mapLoadError(LoadError loadError) {
        // A null loadError throws NullPointerException at the switch, and any value not listed
        // maps to Other.
        switch (loadError) {
            case WRONG_APP_KEY:
                return "WrongAppKey";
            case MISSING_CONFIG:
                return "MissingConfig";
            case MISSING_SELECTORS:
                return "MissingSelectors";
            case MISSING_ADAPTERS:
                return "MissingAdapters";
            case INVALID_AD_UNIT:
                return "InvalidAdUnit";
            case NO_NETWORK:
                return "NoNetwork";
            case NETWORK:
                return "Network";
            case TIMEOUT:
                return "Timeout";
            case INTERRUPTED:
                return "Interrupted";
            case NO_FILL:
                return "NoFill";
            case CONFIG_PARSE_FAILED:
                return "ConfigParseFailed";
            case INVALID_CONFIG:
                return "InvalidConfig";
            case INVALID_HOST_URL:
                return "InvalidHostUrl";
            default:
                return "Other";
        }
    }

    /**
     * A null or unlisted valuation method gives an empty string, the same value resetAdInfo uses
     * for no precision.
     */
    static String mapPrecision(ValuationMethod valuationMethod) {
        if (valuationMethod == null) {
            return "";
        }

        switch (valuationMethod) {
            case PROVIDED:
                return "publisher_defined";
            case ESTIMATED:
                return "estimated";
            case PRECISE:
                return "exact";
            default:
                return "";
        }
    }

    /**
     * As with load errors, null throws at the switch and unlisted values become Other.
     */
    static String mapShowError(ShowError showError) {
        switch (showError) {
            case AD_NOT_READY:
                return "AdNotReady";
            case AD_EXPIRED:
                return "AdExpired";
            default:
                return "Other";
        }
    }

    /**
     * Only the price, revenue, currency and precision are reset; adSource and adSourceUnitId keep
     * the values applyAdInfo last set.
     */
    static void resetAdInfo(Yodo1MasAdAdapterBase adapter) {
        adapter.price = 0;
        adapter.revenue = 0;
        adapter.updateCurrencyFromAdvertCode();
        adapter.revenuePrecision = "";
    }

    static void runOnMainThread(Runnable actionMain) {
        // Off the main thread the action is queued and runs later; on the main thread it runs at
        // once, before this method returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN_HANDLER.post(actionMain);
        } else {
            actionMain.run();
        }
    }

    /**
     * With no impression value, the result has revenue 0, a null currency and empty precision, so
     * applyAdInfo keeps the adapter's existing currency.
     */
    static Yodo1MasAurion11AdInfo toAdInfo(String adUnitId, AdInfo adInfo) {
        double revenue = 0D;
        String currency = null;
        String precision = "";
        AdImpressionValue impressionValue = adInfo.getAdImpressionValue();
        if (impressionValue != null) {
            BigDecimal value = impressionValue.getValue();
            // A null amount counts as 0, and the doubleValue conversion may round values that a
            // double cannot hold exactly.
            revenue = value != null ? value.doubleValue() : 0D;
            currency = impressionValue.getCurrency();
            precision = mapPrecision(impressionValue.getValuationMethod());
        }

        return new Yodo1MasAurion11AdInfo(
                adUnitId,
                adInfo.getAdCallId(),
                adInfo.getSdkAdapter(),
                adInfo.getAdNetworkName(),
                revenue,
                currency,
                precision
        );
    }
}
