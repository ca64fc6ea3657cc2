/*
 * Manages one configured MREC ad unit. loadAd resolves the mediation, builds or reuses an
 * MrecAdBase helper for it and starts its load. showAd places the ad in a parent view. Hiding,
 * auto-refresh start and stop, isReady and the showing limitation all act on the helper of the
 * mediation picked by the latest load. The listener and extra parameters are copied onto the
 * helper at each load, so they must be set before loadAd. A missing id produces only an error log,
 * with no callback.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdController;
import com.adsdk.core.AdHideable;
import com.adsdk.core.AdUnit;
import com.adsdk.core.AutoRefreshable;
import com.adsdk.core.Logger;
import com.adsdk.core.MediationManager;
import com.adsdk.core.MrecAdBase;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.List;

public class OxMrecAd {

    private final static String TAG = "OxMrecAd";
    private final Activity mActivity;
    private final AdUnit adUnit;
    /**
     * Set by loadAd. Before any load, every lookup by it misses, so the show, hide and refresh
     * calls do nothing.
     */
    private Mediation currentMediation;
    /**
     * Holds one helper per mediation; later loads reuse them and destroyAd destroys them together.
     */
    private final HashMap<Mediation, MrecAdBase> mAdHelpers = new HashMap<>(1);
    private MrecAdListener mAdListener;
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    public OxMrecAd(@NonNull Activity activity, @NonNull String adUnitId) {
        mActivity = activity;
        adUnit = AdSdkConfig.instance.getAdUnit(adUnitId, AdFormat.MREC);
    }

    private boolean isReady(Mediation mediation) {
        MrecAdBase adHelper = mAdHelpers.get(mediation);
        return adHelper != null && adHelper.isReady();
    }

    @Nullable
    private MrecAdBase getAdHelper(Mediation mediation) {
        // Only the first id is loaded. An empty list or an empty first id yields no helper.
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

        MrecAdBase adHelper = mAdHelpers.get(mediation);
        if (adHelper == null) {
            adHelper = MrecAdBase.create(mActivity, mediation, adUnitId, adUnit.getName());
        }
        // Stored even when found, keeping the map in step with the helper configured below.
        mAdHelpers.put(mediation, adHelper);

        // The listener and extra parameters are reapplied on every load, so later setter calls
        // reach a reused helper.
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
        // Resolved again on each load, which can move show, hide and refresh to another
        // mediation's helper.
        currentMediation = adUnit.resolveMediation();
        AdController adHelper = getAdHelper(currentMediation);
        if (adHelper != null) {
            // Without a helper, nothing happens beyond the error logged in getAdHelper.
            adHelper.load(action, currentMediation);
        }
    }

    public void showAd(ViewGroup parent) {
        MediationManager.instance.prepare();
        showAd(parent, null);
    }

    public void showAd(ViewGroup parent, String reserved) {
        // Only the helper of the most recently resolved mediation is shown; an unloaded unit does
        // nothing.
        final MrecAdBase adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.show(parent, reserved);
        }
    }

    public void hidAd() {
        // Uses the helper through its AdHideable type; when there is no helper, the call has no
        // effect.
        final AdHideable adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.hide();
        }
    }

    public void stopAutoRefresh() {
        // Stops the current helper through its AutoRefreshable type, and startAutoRefresh starts
        // it again.
        final AutoRefreshable adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.stop();
        }
    }

    public void startAutoRefresh() {
        final AutoRefreshable adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.start();
        }
    }

    public void setAdListener(MrecAdListener listener) {
        mAdListener = listener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Destroys every cached helper, then clears the map so a later load creates new ones.
        for (Mediation mediation : mAdHelpers.keySet()) {
            final MrecAdBase adHelper = mAdHelpers.get(mediation);
            if (adHelper != null) {
                adHelper.destroy();
            }
        }
        mAdHelpers.clear();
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
        onClientShowingLimitation(null, time);
    }

    /**
     * Apply the ad showing limitation from client side
     *
     * @param placement The placement for specific ad using
     * @param time      the display time
     */
    public void onClientShowingLimitation(@Nullable String placement, @NonNull String time) {
        AdController adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.applyShowingLimitation(AdFormat.MREC, placement, time);
        }
    }
}
