/*
 * Interstitial ad for one named ad unit, looked up in AdSdkConfig, with one BaseInterstitialAd
 * helper kept per Mediation. loadAd records the unit's target mediation in currentMediation, then
 * creates or reuses that helper and pushes the reload flag, listener and extra parameters into it
 * before requesting. showAd, isReady and onClientShowingLimitation act only on the helper of
 * currentMediation. Before the first loadAd the map is empty, so show and reporting do nothing and
 * isReady returns false.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdUnit;
import com.adsdk.core.BaseInterstitialAd;
import com.adsdk.core.SdkInitializer;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.Map;

public class OxInterstitialAd {
    private static final String TAG = "OxInterstitialAd";
    private final Activity mActivity;
    private final String mAdUnitName;
    private final AdUnit adUnit;
    /**
     * Defaults to true; it reaches a helper only inside getAdHelper, so a change takes effect on
     * the next loadAd.
     */
    private boolean isReloadAfterFailed = true;

    /**
     * Helpers stay here across loads, so a later load for the same mediation reuses the same
     * object until destroyAd clears the map.
     */
    private final HashMap<Mediation, BaseInterstitialAd> mAdHelpers =
            new HashMap<Mediation, BaseInterstitialAd>(1);

    private InterstitialAdListener mAdListener;
    /**
     * Copied into the helper on every getAdHelper call; a value set after loading reaches the
     * helper only at the next loadAd.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);
    /**
     * Set by each loadAd; later calls use it to pick the helper from mAdHelpers.
     */
    private Mediation currentMediation;

    public OxInterstitialAd(@NonNull Activity activity, @NonNull String adUnitName) {
        mActivity = activity;
        mAdUnitName = adUnitName;
        adUnit = AdSdkConfig.INSTANCE.getAdUnit(adUnitName, AdFormat.INTERSTITIAL);
    }

    /**
     * 如果可以展示广告，则返回true
     */
    private boolean isReady(Mediation adType) {
        // Returns true only when a helper exists for this mediation and reports itself connected;
        // a null mediation or a missing helper gives false.
        BaseInterstitialAd adHelper = mAdHelpers.get(adType);
        if (adHelper != null && adHelper.isConnected()) {
            return true;
        }
        return false;
    }


    @Nullable
    private BaseInterstitialAd getAdHelper(Mediation mediation) {
        // get ad unit id
        String adUnitId = adUnit.getAdUnitId(mediation);
        // Without an ad unit id no helper is created, so loadAd logs the error and sends no
        // request.
        if (TextUtils.isEmpty(adUnitId)) {
            AdLog.errorTagged(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }

        BaseInterstitialAd adHelper = mAdHelpers.get(mediation);
        if (adHelper == null) {
            adHelper = BaseInterstitialAd.create(mActivity,mediation,adUnitId,mAdUnitName);
        }
        mAdHelpers.put(mediation, adHelper);

        // Settings are pushed even into a reused helper, so one created by an earlier load gets
        // the latest flag, listener and parameters.
        adHelper.setReloadAfterFailed(isReloadAfterFailed);
        adHelper.setAdListener(mAdListener);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            adHelper.setExtraParameter(entry.getKey(), entry.getValue());
        }

        return adHelper;
    }

    public void loadAd() {
        loadAd(null);
    }
    public void loadAd(String placement) {
        // The target mediation is read again on every load, so it can change between loads; the
        // helper of the previous mediation stays in the map until destroyAd.
        currentMediation = adUnit.getTargetMediation();
        BaseInterstitialAd adHelper = getAdHelper(currentMediation);
        if (adHelper != null) {
            adHelper.requestAd(placement, currentMediation);
        }
    }


    public void showAd(@NonNull Activity activity){
        // Only this overload sets the WebView suffix; calling the two-argument showAd directly
        // skips it.
        SdkInitializer.INSTANCE.configureWebViewSuffix();
        showAd(activity,null);
    }

    public void showAd(@NonNull Activity activity, @Nullable String placement) {
        // Shows whatever the helper of the last loaded mediation holds; no new request is made
        // here.
        BaseInterstitialAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.showAd(activity, placement);
        }
    }

    public void setAdListener(InterstitialAdListener listener) {
        mAdListener = listener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Destroys every helper ever created, not just the current one, then empties the map so
        // the next loadAd creates fresh helpers.
        for (Mediation mediation : mAdHelpers.keySet()) {
            BaseInterstitialAd adHelper = mAdHelpers.get(mediation);
            if (adHelper != null) {
                adHelper.destroy();
            }
        }
        mAdHelpers.clear();
    }

    public void setReloadAfterFailed(boolean reloadAfterFailed) {
        isReloadAfterFailed = reloadAfterFailed;
    }

    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }


    public void onClientShowingLimitation(@NonNull String errorDescription){
        // The cast picks the two-argument overload, reporting with a null creative id.
        onClientShowingLimitation((String)null,errorDescription);
    }

    public void onClientShowingLimitation(@Nullable String creativeId, @NonNull String errorDescription){
        BaseInterstitialAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.reportLoadRequest(AdFormat.INTERSTITIAL,creativeId, errorDescription);
        }
    }
}
