package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.a.g0;
import com.adsdk.a.h;
import com.adsdk.a.i;
import com.adsdk.a.k0;
import com.adsdk.a.x;
import com.adsdk.a.x0;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.a;
import com.adsdk.android.ads.config.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads and shows rewarded ads through the mediation configured for the ad unit.
 */
public class OxRewardedAd {
    private static final String TAG = "OxRewardedAd";

    private final Activity mActivity;
    private final i adUnit;
    private boolean isReloadAfterFailed = true;
    /**
     * One helper per mediation, created on the first load of that mediation and reused until
     * destroyAd.
     */
    private final HashMap<Mediation, x> mAdHelpers =
            new HashMap<>(1);
    private RewardedAdListener mAdListener;
    private Mediation currentMediation;

    protected final HashMap<String, String> mExtraParameterMap =
            new HashMap<>(2);
    /**
     * Stays IDEL until setReloadAfterFailed is called. It is read only when a helper is created.
     */
    private x0 mReloadState;

    /**
     * Creates an {@code OxRewardedAd} that loads ads for the given {@code adUnitId}.
     *
     * @param adUnitId ad unit id
     */
    public OxRewardedAd(@NonNull Activity activity, @NonNull String adUnitId) {
        mActivity = activity;
        adUnit = b.a_3.a(adUnitId, a.REWARDED);
        mReloadState = x0.IDEL;
    }

    private boolean isReady(Mediation mediation) {
        g0 helper = mAdHelpers.get(mediation);
        return helper != null && helper.k();
    }

    /**
     * Returns the cached helper of the mediation or creates one, and applies the current
     * listener and extra parameters to it. Returns null if the ad unit has no id
     * for the mediation.
     */
    @Nullable
    private x getAdHelper(Mediation mediation) {
        String adUnitId;
        if (TextUtils.isEmpty(adUnitId = adUnit.a(mediation))) {
            h.b(TAG, "Failed to get adUnitId of "
                    + mediation);
            return null;
        }
        x helper = mAdHelpers.get(mediation);
        if (helper == null) {
            helper = x.a(mActivity, mediation, adUnitId);
            // Applied only to a new helper, so setReloadAfterFailed does not change a helper
            // already cached.
            helper.a(mReloadState);
        }
        mAdHelpers.put(mediation, helper);
        // Listener and extra parameters are reapplied on every load, so changes made since the
        // last load reach a cached helper here.
        helper.a(mAdListener);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            helper.b(entry.getKey(), entry.getValue());
        }
        return helper;
    }

    /**
     * Load ad
     */
    public void loadAd() {
        loadAd(null);
    }

    /**
     * @param adm Could use this extra ad parameter get ad response.
     */
    public void loadAd(String adm) {
        // The mediation is chosen anew on each load. Later calls use only the helper of the latest
        // choice.
        currentMediation = adUnit.b();
        x helper = getAdHelper(currentMediation);
        // Null when the ad unit has no id for this mediation. The load is then skipped, with only
        // a log entry.
        if (helper != null) {
            helper.a(adm, currentMediation);
        }
    }

    /**
     * Show ad
     */
    public void showAd(@NonNull Activity activity) {
        // Only this overload makes this call. The two-argument overload goes straight to the
        // helper.
        k0.a_3.f();
        showAd(activity, null);
    }

    /**
     * @param adParameter Parameter to inject ads in app ad
     */
    public void showAd(@NonNull Activity activity, @Nullable String adParameter) {
        x helper = mAdHelpers.get(currentMediation);
        // There is no helper before loadAd or after destroyAd, so the show is dropped silently.
        if (helper == null) {
            return;
        }
        helper.a(activity, adParameter);
    }

    public void setAdListener(RewardedAdListener listener) {
        // Stored only. It reaches a helper at the next loadAd.
        mAdListener = listener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Every cached helper is released, then the map is emptied so the next load creates new
        // ones.
        for (Mediation networkMediation : mAdHelpers.keySet()) {
            x helper =
                    mAdHelpers.get(networkMediation);
            if (helper != null) {
                helper.e();
            }
        }
        mAdHelpers.clear();
    }

    /**
     * Sets whether ad helpers created after this call may load again after a failed load
     */
    public void setReloadAfterFailed(boolean reload) {
        if (reload) {
            mReloadState = x0.ALLOW;
        } else {
            mReloadState = x0.REFUSE;
        }
    }

    /**
     * Set extra parameters to ad mediation
     */
    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        // Reaches helpers only at the next loadAd, where all stored entries are applied.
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
            adHelper.a(a.REWARDED, adContext, reason);
        }
    }
}
