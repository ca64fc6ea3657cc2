/*
 * Wraps one configured interstitial ad unit for an activity. loadAd asks the ad unit which
 * mediation to use, builds or reuses an AdBase helper for that mediation, and starts its load.
 * showAd, isReady and the showing limitation then act on the helper of the mediation chosen by the
 * latest load. The listener, reload flag and extra parameters are copied onto the helper each time
 * getAdHelper runs, so setters must be called before loadAd to affect the next request. destroyAd
 * destroys every cached helper and empties the cache.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdBase;
import com.adsdk.core.AdEventTracker;
import com.adsdk.core.AdUnit;
import com.adsdk.core.Logger;
import com.adsdk.core.MediationManager;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.List;

public class OxInterstitialAd {

    private final static String TAG = "OxInterstitialAd";
    private final AdUnit adUnit;
    private final Activity mActivity;
    /**
     * Pushed to the helper on every load, and defaults to reloading after a failed load.
     */
    private boolean isReloadAfterFailed = true;
    /**
     * Set only by loadAd. Before the first load, lookups by it find no cached helper, so show,
     * isReady and the limitation do nothing.
     */
    private Mediation currentMediation;
    /**
     * Holds one helper per mediation and is kept across loads, so a later load reuses the helper.
     */
    private final HashMap<Mediation, AdBase> mAdHelpers = new HashMap<>(1);
    private InterstitialAdListener mAdListener;
    /**
     * Pairs copied onto the helper in getAdHelper. Entries persist between loads, and a null value
     * is stored as given.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    public OxInterstitialAd(@NonNull Activity activity, @NonNull String adUnitId) {
        mActivity = activity;
        // The ad unit config is looked up once here; the id string itself is not kept.
        adUnit = AdSdkConfig.instance.getAdUnit(adUnitId, AdFormat.INTERSTITIAL);
    }

    /**
     * With a listener set, reports a load failure to it and records a failed-ad event. Otherwise
     * it records a listener-interrupt event with the given action and reason.
     */
    private void trackError(String action, String reason) {
        if (mAdListener != null) {
            mAdListener.onAdLoadFailed("AdUnitID null");
            AdEventTracker.trackAdFailed(AdFormat.INTERSTITIAL, "", action, "AdUnitID null", 0);
        } else {
            AdEventTracker.trackListenerInterrupt(AdFormat.INTERSTITIAL, "", action, "Ad_Request", reason);
        }
    }

    private boolean isReady(Mediation mediation) {
        AdBase adHelper = mAdHelpers.get(mediation);
        return adHelper != null && adHelper.isReady();
    }

    @Nullable
    private AdBase getAdHelper(Mediation mediation) {
        // The first configured id is the one loaded, while getAlternateId supplies the last one.
        // With a single id, both are the same.
        List<String> adUnitIds = adUnit.getAdUnitIds(mediation);
        if (adUnitIds == null || adUnitIds.isEmpty()) {
            Logger.error(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }
        String adUnitId = adUnitIds.get(0);
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.error(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }

        AdBase adHelper = mAdHelpers.get(mediation);
        if (adHelper == null) {
            adHelper = AdBase.create(mActivity, mediation, adUnitId, getAlternateId(mediation), adUnit.getName());
        }
        // Written back even when the helper was cached, so the map holds the helper that is
        // configured below.
        mAdHelpers.put(mediation, adHelper);

        // Settings are reapplied on every call, so changes made since the previous load reach a
        // reused helper.
        adHelper.setReloadAfterFailed(isReloadAfterFailed);
        adHelper.setListener(mAdListener);
        for (HashMap.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            adHelper.setExtraParameter(entry.getKey(), entry.getValue());
        }
        return adHelper;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(String action) {
        // The mediation is resolved again on each load. A later load may therefore switch helpers,
        // and show then uses the new one.
        currentMediation = adUnit.resolveMediation();
        AdBase adHelper = getAdHelper(currentMediation);
        if (adHelper != null) {
            adHelper.load(action, currentMediation);
        } else {
            // No usable id exists for the resolved mediation, so no request is made and the
            // outcome goes through trackError.
            trackError("Ad_Failed", "listener is null");
        }
    }

    public void showAd(@NonNull Activity activity) {
        // Prepares the mediation layer, then delegates with no reserved value.
        MediationManager.instance.prepare();
        showAd(activity, null);
    }

    public void showAd(@NonNull Activity activity, @Nullable String reserved) {
        final AdBase adHelper = mAdHelpers.get(currentMediation);
        // Returns silently when no load has created a helper for the current mediation.
        if (adHelper == null) return;
        adHelper.show(activity, reserved);
    }

    public void setAdListener(InterstitialAdListener listener) {
        mAdListener = listener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Destroys each cached helper, then empties the cache so the next load creates fresh
        // helpers.
        for (Mediation mediation : mAdHelpers.keySet()) {
            final AdBase adHelper = mAdHelpers.get(mediation);
            if (adHelper != null) {
                adHelper.destroy();
            }
        }
        mAdHelpers.clear();
    }

    /**
     * @param enable if the interstitial will be reloaded after the loading failed
     */
    public void setReloadAfterFailed(boolean enable) {
        isReloadAfterFailed = enable;
    }

    /**
     * Set extra parameters for Ad requesting
     * extra params will pass the Ad mediation
     *
     * @param key   The key of parameter
     * @param value The value of parameter
     */
    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }

    /**
     * Use default placement to apply the ad showing limitation
     *
     * @param time the display time
     */
    public void onClientShowingLimitation(@NonNull String time) {
        this.onClientShowingLimitation(null, time);
    }

    /**
     * Apply the ad showing limitation from client side
     *
     * @param placement The placement for specific ad using
     * @param time      the display time
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String time) {
        AdBase adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.applyShowingLimitation(AdFormat.INTERSTITIAL, placement, time);
        }
    }

    public String getAlternateId(Mediation mediation) {
        List<String> adUnitIds = adUnit.getAdUnitIds(mediation);
        if (adUnitIds == null || adUnitIds.isEmpty()) {
            Logger.info(TAG, "Failed to get adUnitId of " + mediation + ", adUnitIds = " + adUnitIds);
            return null;
        }
        // Example: ids [a, b, c] give c, while ids [a] give a, the same id the helper loads.
        return adUnitIds.get(adUnitIds.size() - 1);
    }
}
