/*
 * Loads and shows rewarded ads for one named ad unit, keeping one BaseRewardedAd helper per
 * Mediation in mAdHelpers. loadAd resolves the target mediation from the AdUnit config and stores
 * it in currentMediation. It then reuses or creates that helper, pushes the reload flag, listener
 * and extra parameters into it, and requests an ad. showAd, isReady and onClientShowingLimitation
 * act only on the helper stored under currentMediation. Settings changed between loads reach the
 * helper only when the next loadAd runs getAdHelper.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdUnit;
import com.adsdk.core.BaseRewardedAd;
import com.adsdk.core.SdkInitializer;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 激励广告
 */
public class OxRewardedAd {
    private static final String TAG = "OxRewardedAd";
    private final Activity mActivity;
    /**
     * Resolved once in the constructor for the REWARDED format; each load asks it for the target
     * mediation and that mediation's unit id.
     */
    private final AdUnit adUnit;
    private final String mAdUnitName;
    private RewardedAdListener mAdListener;
    /**
     * Filled by getAdHelper and emptied by destroyAd; a cached helper is reused by later loads of
     * the same mediation.
     */
    private final HashMap<Mediation, BaseRewardedAd> mAdHelpers = new HashMap<>(1);

    /**
     * Null before the first loadAd, so isReady returns false and showAd does nothing.
     */
    private Mediation currentMediation;
    private boolean isReloadAfterFailed = true;
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    /**
     * @param adUnit   对应代码中的AdUnitName
     */
    public OxRewardedAd(@NonNull Activity activity, @NonNull String adUnit) {
        mActivity = activity;
        mAdUnitName = adUnit;
        this.adUnit = AdSdkConfig.INSTANCE.getAdUnit(adUnit, AdFormat.REWARDED);
    }

    private boolean isReady(Mediation mediation) {
        BaseRewardedAd rewardedAdHelper = mAdHelpers.get(mediation);
        return rewardedAdHelper != null && rewardedAdHelper.isConnected();
    }

    @Nullable
    private BaseRewardedAd getAdHelper(Mediation mediation) {
        String adUnitId = adUnit.getAdUnitId(mediation);
        // With no unit id configured for the mediation, no helper is created and loadAd makes no
        // request.
        if (TextUtils.isEmpty(adUnitId)) {
            AdLog.errorTagged(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }

        BaseRewardedAd helper = mAdHelpers.get(mediation);
        if (helper == null) {
            helper = BaseRewardedAd.create(mActivity, mediation, adUnitId, mAdUnitName);
        }

        mAdHelpers.put(mediation, helper);
        // The reload flag is passed on every call, so setReloadAfterFailed affects an already
        // cached helper only at the next loadAd.
        helper.onNetworkChanged(isReloadAfterFailed);
        helper.setAdListener(mAdListener);

        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            helper.onAdEvent(entry.getKey(), entry.getValue());
        }
        return helper;
    }

    public void loadAd() {
        loadAd(null);
    }

    /**
     * 加载激励广告
     */
    public void loadAd(String network) {
        currentMediation = adUnit.getTargetMediation();

        BaseRewardedAd helper = getAdHelper(currentMediation);
        if (helper != null) {
            helper.requestAd(network, currentMediation);
        }
    }

    public void showAd(@NonNull Activity activity) {
        // The web-view suffix setup happens only through this overload; calling the two-argument
        // version directly skips it.
        SdkInitializer.INSTANCE.configureWebViewSuffix();
        showAd(activity, null);
    }

    public void showAd(@NonNull Activity activity, @Nullable String network) {
        // The activity passed here is handed to the helper, not the one given to the constructor.
        BaseRewardedAd helper = mAdHelpers.get(currentMediation);
        if (helper == null) {
            return;
        }

        helper.showAd(activity, network);
    }

    public void setAdListener(RewardedAdListener listener) {
        mAdListener = listener;
    }

    /**
     * @return 是否准备好
     */
    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        Set<Mediation> keys = mAdHelpers.keySet();
        for (Mediation key : keys) {
            BaseRewardedAd ads = mAdHelpers.get(key);
            if (ads != null) {
                ads.destroy();
            }
        }
        // currentMediation survives the clear; isReady stays false and showAd does nothing until
        // loadAd creates a helper again.
        mAdHelpers.clear();
    }

    /**
     * 加载失败后是否要继续轮询
     *
     * @param reloadAfterFailed 默认为true
     */
    public void setReloadAfterFailed(boolean reloadAfterFailed) {
        isReloadAfterFailed = reloadAfterFailed;
    }

    public void setExtraParameters(@NonNull String eventKey, @Nullable String eventValue) {
        mExtraParameterMap.put(eventKey, eventValue);
    }

    public void onClientShowingLimitation(@NonNull String adUnit) {
        onClientShowingLimitation(null, adUnit);
    }

    public void onClientShowingLimitation(@Nullable String network, @NonNull String adUnit) {
        // Reports a client-side showing limit for the REWARDED format through the current helper;
        // without one the call does nothing.
        BaseRewardedAd ads = mAdHelpers.get(currentMediation);
        if (ads != null) {
            ads.reportLoadRequest(AdFormat.REWARDED, network, adUnit);
        }
    }
}
