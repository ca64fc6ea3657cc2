/*
 * Process-wide registry that keeps one OxNativeAd per placement id and forwards each call to it.
 * Every public method first looks the placement up through getOxNativeAd, which creates and stores
 * the ad on first use. On every lookup it then pushes all stored extra parameters onto the ad.
 * Parameters set with setExtraParameters therefore reach a placement the next time that placement
 * is touched. The single instance is created lazily on the first getInstance call.
 */
package com.adsdk.android.ads.nativead;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class OxNativeAdManager {
    private static final String TAG = "OxNativeAdManager";
    /**
     * Keyed by placement id; entries are added on first lookup and no method here removes one.
     */
    private final HashMap<String, OxNativeAd> mAdHelpers = new HashMap<>(1);
    /**
     * Global extra parameters copied onto an ad at every lookup; a null value is stored and passed
     * on as null, and setting the same key again overwrites the earlier value.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    private static OxNativeAdManager nativeMgr;

    private OxNativeAdManager() {
    }

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances.
     */
    public synchronized static OxNativeAdManager getInstance() {
        if (nativeMgr == null) {
            nativeMgr = new OxNativeAdManager();
        }
        return nativeMgr;
    }

    /**
     * A missing ad is constructed from the id and stored, so a lookup yields an ad for any id. The
     * parameter loop runs on every call, not only on creation, so a parameter added later is
     * applied before the forwarded call; HashMap gives no fixed order for the entries.
     */
    private OxNativeAd getOxNativeAd(@NonNull String placementId) {
        OxNativeAd oxNativeAd = mAdHelpers.get(placementId);
        if (oxNativeAd == null) {
            oxNativeAd = new OxNativeAd(placementId);
        }
        mAdHelpers.put(placementId, oxNativeAd);


        for (Map.Entry<String, String> stringStringEntry : mExtraParameterMap.entrySet()) {
            Map.Entry map = (Map.Entry) stringStringEntry;
            oxNativeAd.setExtraParameters((String) map.getKey(), (String) map.getValue());
        }

        return oxNativeAd;
    }

    public void loadAd(@NonNull String placementId) {
        loadAd(placementId, null);
    }

    /**
     * The one-argument overload lands here with a null bidToken.
     */
    public void loadAd(@NonNull String placementId, String bidToken) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.loadAd(bidToken);
        }
    }

    public void setOxNativeAdContainerView(@NonNull String placementId, OxNativeAdContainerView adView) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.setOxNativeAdContainerView(adView);
        }
    }

    public OxNativeAdInfo getAdInfo(@NonNull String placementId) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            return oxNativeAd.getAdInfo();
        }
        return null;
    }


    public void setViewBinder(@NonNull String placementId, ViewBinder viewBinder) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.setViewBinder(viewBinder);
        }
    }

    /**
     * Delegates with a null showConfig.
     */
    public void showAd(@NonNull String placementId, ViewGroup container) {
        showAd(placementId, container, null);
    }

    public void showAd(@NonNull String placementId, ViewGroup container, String showConfig) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.showAd(container, showConfig);
        }
    }

    public void hidAd(@NonNull String placementId) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.hidAd();
        }
    }

    public void setAdListener(@NonNull String placementId, NativeAdListener nativeAdListener) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.setAdListener(nativeAdListener);
        }
    }

    /**
     * Even for an unknown placement this first creates and stores an ad, then asks that new ad.
     */
    public boolean isReady(@NonNull String placementId) {
        return getOxNativeAd(placementId).isReady();
    }

    /**
     * The destroyed ad keeps its map entry, so a later call for the same placement gets that same
     * object back rather than a new one.
     */
    public void destroyAd(@NonNull String placementId) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.destroyAd();
        }
    }

    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }

    public void onClientShowingLimitation(@NonNull String placementId, @NonNull String logData) {
        onClientShowingLimitation(placementId, null, logData);
    }

    /**
     * The two-argument overload lands here with a null showConfig.
     */
    public void onClientShowingLimitation(@NonNull String placementId, @Nullable String showConfig, @NonNull String logData) {
        OxNativeAd oxNativeAd = getOxNativeAd(placementId);
        if (oxNativeAd != null) {
            oxNativeAd.onClientShowingLimitation(showConfig, logData);
        }
    }
}
