/*
 * Banner ad wrapper for one Activity that keeps one AdHelper per mediation for a configured banner
 * ad unit. loadAd picks the mediation from the ad unit and records it in currentMediation; show,
 * hide, refresh, readiness and limitation calls then act only on that mediation's helper and do
 * nothing until a load has created it. The listener and extra parameters are kept here and copied
 * onto the helper at each load, so set them before calling loadAd.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.Logger;
import com.adsdk.core.AdUnit;
import com.adsdk.core.AutoRefreshable;
import com.adsdk.core.AdHideable;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdController;
import com.adsdk.core.MediationManager;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OxBannerAd {
    private static final String TAG = "OxBannerAd";

    /**
     * Keyed by mediation; a helper is created on the first load for that mediation and reused
     * afterwards until destroyAd clears the map.
     */
    private final HashMap<Mediation, AdHelper> mAdHelpers = new HashMap<>(1);
    private BannerAdListener mAdListener;

    @NonNull
    private final Activity mActivity;
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    private final AdUnit adUnit;
    private Mediation currentMediation;


    public OxBannerAd(@NonNull Activity activity, @NonNull String adUnitId) {
        mActivity = activity;
        // The ad unit is resolved once, with the banner format, from the id given here.
        adUnit = AdSdkConfig.instance.getAdUnit(adUnitId, AdFormat.BANNER);
    }

    /**
     * False when no helper exists for the mediation, including before any load, when the key is
     * still null.
     */
    private boolean isReady(Mediation mediation) {
        AdController l;
        return (l = mAdHelpers.get(mediation)) != null && l.isReady();
    }

    @Nullable
    private AdHelper getAdHelper(Mediation mediation) {
        List<String> ids = adUnit.getAdUnitIds(mediation);
        if (ids == null || ids.isEmpty()) {
            Logger.logError(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }
        String adUnitId = ids.get(0);
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.logError(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }

        AdHelper l;
        if ((l = (AdHelper) mAdHelpers.get(mediation)) == null) {
            l = AdHelper.create(mActivity, mediation, adUnitId, adUnit.getName());
        }
        mAdHelpers.put(mediation, l);
        l.setAdListener(mAdListener);
        for (Map.Entry<String, String> e : mExtraParameterMap.entrySet()) {
            l.setExtraParameter(e.getKey(), e.getValue());
        }
        return l;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(String placement) {
        // The mediation is chosen afresh on every load, so a later load may point currentMediation
        // at a different helper while the earlier one stays in the map.
        currentMediation = adUnit.resolveMediation();
        AdController l = getAdHelper(currentMediation);
        if (l != null) {
            l.loadAd(placement, currentMediation);
        }
    }

    public void showAd(ViewGroup viewGroup) {
        // Initialization is ensured here before delegating to the placement overload.
        MediationManager.instance.ensureInitialized();
        showAd(viewGroup, null);
    }

    public void showAd(ViewGroup viewGroup, String placement) {
        AdHelper l;
        if ((l = (AdHelper) mAdHelpers.get(currentMediation)) != null) {
            l.showAd(viewGroup, placement);
        }
    }

    public void hidAd() {
        AdHideable l;
        if ((l = (AdHelper) mAdHelpers.get(currentMediation)) != null) {
            l.hide();
        }
    }

    public void stopAutoRefresh() {
        AutoRefreshable l;
        if ((l = (AdHelper) mAdHelpers.get(currentMediation)) != null) {
            l.stopAutoRefresh();
        }
    }

    public void startAutoRefresh() {
        AutoRefreshable l;
        if ((l = (AdHelper) mAdHelpers.get(currentMediation)) != null) {
            l.startAutoRefresh();
        }
    }

    public void setAdListener(BannerAdListener adListener) {
        mAdListener = adListener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Every helper created so far is destroyed, not only the current one, and the map is
        // emptied so the next load builds new helpers.
        for (Mediation m : mAdHelpers.keySet()) {
            AdHelper l;
            if ((l = (AdHelper) mAdHelpers.get(m)) != null) {
                l.destroy();
            }
        }
        mAdHelpers.clear();
    }

    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }

    public void onClientShowingLimitation(@NonNull String reason) {
        onClientShowingLimitation(null, reason);
    }

    /**
     * A null adUnitId is passed on as it is; the report goes through the current mediation's
     * helper with the banner format.
     */
    public void onClientShowingLimitation(@Nullable String adUnitId, @NonNull String reason) {
        AdHelper l;
        if ((l = (AdHelper) mAdHelpers.get(currentMediation)) != null) {
            l.notifyShowLimitation(AdFormat.BANNER, adUnitId, reason);
        }
    }
}
