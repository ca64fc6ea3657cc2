/*
 * Loads and shows open ads for one ad unit by handing the work to one helper per mediation. loadAd
 * asks the ad unit for the current mediation, fetches or creates that mediation's helper, pushes
 * the listener and extra parameters into it, and starts the load. Show, readiness and limitation
 * calls then go to the helper of that same mediation. destroyAd releases every cached helper and
 * empties the cache. A listener or extra parameter set after a load reaches the helper only at the
 * next loadAd.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.g0;
import com.adsdk.a.h;
import com.adsdk.a.i;
import com.adsdk.a.k0;
import com.adsdk.a.w;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.a;
import com.adsdk.android.ads.config.b;

import java.util.HashMap;
import java.util.Map;

public class OxOpenAds {
    private static final String TAG = "OxOpenAds";
    private final Activity mActivity;
    private final i adUnit;
    private final HashMap<Mediation, w> mAdHelpers = new HashMap<>(1);
    private OpenAdsListener mAdListener;
    private Mediation currentMediation;

    protected final HashMap<String, String> mExtraParameterMap =
            new HashMap<>(2);

    public OxOpenAds(Activity activity, @NonNull String adUnitId) {
        mActivity = activity;
        adUnit = b.a_3.a(adUnitId, a.OPEN_ADS);
    }

    private boolean isReady(Mediation mediation) {
        g0 helper = mAdHelpers.get(mediation);
        return helper != null && helper.k();
    }

    @Nullable
    private w getAdHelper(Mediation mediation) {
        String adUnitId;
        // An empty or null id for this mediation means no helper is created or cached, so loadAd
        // then starts no load.
        if (TextUtils.isEmpty(adUnitId = adUnit.a(mediation))) {
            h.b(TAG, "Failed to get adUnitId of "
                    + mediation);
            return null;
        }
        w helper = mAdHelpers.get(mediation);
        if (helper == null) {
            helper = w.a(mActivity, mediation, adUnitId);
        }
        mAdHelpers.put(mediation, helper);
        helper.a(mAdListener);
        // Extra parameters are replayed on every call and entries are never removed, so a key once
        // set keeps being passed, a null value included.
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            helper.b(entry.getKey(), entry.getValue());
        }
        return helper;
    }

    public void loadAd() {
        loadAd(null);
    }

    /**
     * @param adm Could use this extra ad parameter get ad response.
     */
    public void loadAd(@Nullable String adm) {
        // The mediation is chosen anew on each load, and the show, ready and limitation calls look
        // up their helper under it; before the first loadAd the map is empty, so those calls do
        // nothing or return false.
        currentMediation = adUnit.b();
        g0 helper = getAdHelper(currentMediation);
        if (helper != null) {
            helper.a(adm, currentMediation);
        }
    }

    /**
     * Show ads
     */
    public void showAd() {
        // Only this no-argument overload makes this call; calling showAd(String) directly skips
        // it.
        k0.a_3.f();
        showAd(null);
    }

    /**
     * @param adParameter Parameter to inject ads in app ad
     */
    public void showAd(String adParameter) {
        w helper = mAdHelpers.get(currentMediation);
        if (helper == null) {
            return;
        }
        helper.b(adParameter);
    }

    public void setAdListener(OpenAdsListener listener) {
        mAdListener = listener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        for (Mediation networkMediation : mAdHelpers.keySet()) {
            w helper =
                    mAdHelpers.get(networkMediation);
            if (helper != null) {
                helper.e();
            }
        }
        // Clearing the cache after the loop makes the next loadAd create fresh helpers.
        mAdHelpers.clear();
    }

    /**
     * Set extra parameters to ad mediation
     */
    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }

    /**
     * Tell the SDK that the client limited the showing of this ad
     */
    public void onClientShowingLimitation(@NonNull String reason) {
        onClientShowingLimitation(null, reason);
    }

    /**
     * Tell the SDK that the client limited the showing of this ad
     */
    public void onClientShowingLimitation(@Nullable String adContext, @NonNull String reason) {
        g0 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.a(a.OPEN_ADS, adContext, reason);
        }
    }
}
