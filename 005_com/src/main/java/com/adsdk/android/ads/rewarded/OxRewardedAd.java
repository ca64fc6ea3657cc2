/*
 * Loads and shows one rewarded ad unit, looked up by name in AdSdkConfig, through one
 * AbstractRewardedAd per Mediation. loadAd resolves the mediation, builds or reuses that helper,
 * pushes the reload flag, listener and extra parameters onto it, then starts loading. If no helper
 * can be built, it reports the failure through trackError. showAd, isReady and the limitation
 * reports act on the helper of the mediation chosen by the last loadAd. The first configured ad
 * unit id is the main id and the last is the alternate, so a one-id list uses the same id for
 * both.
 */
package com.adsdk.android.ads.rewarded;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.core.AdController;
import com.adsdk.core.AdEventTracker;
import com.adsdk.core.AbstractRewardedAd;
import com.adsdk.core.AdUnit;
import com.adsdk.core.Logger;
import com.adsdk.core.MediationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OxRewardedAd {

    private static final String TAG = "OxRewardedAd";

    private final Activity mActivity;

    @Nullable
    private RewardedAdListener mAdListener;

    private final AdUnit adUnit;
    // 播放广告SDK加载失败时，是否需要重新加载
    private boolean isReloadAfterFailed = true;

    private final HashMap<Mediation, AbstractRewardedAd> mAdHelpers = new HashMap<>(1);

    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    private Mediation currentMediation;

    public OxRewardedAd(@NonNull Activity activity, @NonNull String adUnitName) {
        this.mActivity = activity;
        adUnit = AdSdkConfig.instance.getAdUnit(adUnitName, AdFormat.REWARDED);
    }

    /**
     * 有监听器时通知加载失败并上报，否则上报请求事件
     *
     * @param errorcode 上报的事件名
     */
    private void trackError(String errorcode, String listener) {
        // With a listener set, the listener gets onAdLoadFailed and a failure event is tracked
        // with errorcode. Without one, a listener-interrupt event for the request is tracked
        // instead. The listener argument is only used in that second branch, and the failure
        // message stays the same whatever errorcode is.
        if (mAdListener != null) {
            mAdListener.onAdLoadFailed("AdUnitID null");
            AdEventTracker.trackAdFailed(AdFormat.REWARDED, "", errorcode, "AdUnitID null", 0L);
        } else {
            AdEventTracker.trackListenerInterrupt(
                    AdFormat.REWARDED, "", errorcode,
                    "Ad_Request", listener);
        }
    }

    private boolean isReady(Mediation mediation) {
        AdController helper = mAdHelpers.get(mediation);
        return helper != null && helper.isReady();
    }

    @Nullable
    private AbstractRewardedAd getAdHelper(Mediation mediation) {
        final List<String> adUnitIds = adUnit.getAdUnitIds(mediation);
        if (adUnitIds == null || adUnitIds.isEmpty()) {
            Logger.logError(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }
        // The first entry is the main id. A null or empty list, or an empty first id, returns
        // null, which loadAd reports as a failure.
        String adUnitId = adUnitIds.get(0);
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.logError(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }
        AbstractRewardedAd helper = mAdHelpers.get(mediation);
        if (helper == null) {
            // The alternate is the last entry: for ids [a, b, c] the helper gets a as main and c
            // as alternate; for [a] both are a.
            helper = AbstractRewardedAd.create(mActivity, mediation, adUnitId,
                    getAlternateId(mediation), adUnit.getName());
        }
        mAdHelpers.put(mediation, helper);
        // The flag, listener and extras are reapplied even to a reused helper, so changes since
        // the last load take effect.
        helper.setReloadAfterFailed(isReloadAfterFailed);
        helper.setListener(mAdListener);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            helper.setExtraParameter(entry.getKey(), entry.getValue());
        }
        return helper;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(String abId) {
        // Resolved anew each load; a helper built for an earlier mediation stays cached until
        // destroyAd.
        currentMediation = adUnit.resolveMediation();
        final AbstractRewardedAd helper = getAdHelper(currentMediation);
        if (helper != null) {
            helper.startLoading(abId, currentMediation);
        } else {
            // A missing ad unit id is reported here rather than ending silently.
            trackError("Ad_Failed", "listener is null");
        }
    }

    public void showAd(@NonNull Activity activity) {
        // Only this overload resets MediationManager; showAd(activity, extras) shows without the
        // reset.
        MediationManager.instance.reset();
        showAd(activity, null);
    }

    public void showAd(@NonNull Activity activity, @Nullable String extras) {
        final AbstractRewardedAd helper = mAdHelpers.get(currentMediation);
        // Returns quietly when no load has created a helper for the current mediation.
        if (helper == null) {
            return;
        }
        helper.show(activity, extras);
    }

    public void setAdListener(RewardedAdListener adListener) {
        this.mAdListener = adListener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Destroys every cached helper, not only the current one; clearing afterwards forces new
        // helpers on the next loadAd.
        final Set<Mediation> mediations = mAdHelpers.keySet();
        for (Mediation mediation : mediations) {
            final AbstractRewardedAd abstractRewardedAd = mAdHelpers.get(mediation);
            if (abstractRewardedAd != null) {
                abstractRewardedAd.destroy();
            }
        }
        mAdHelpers.clear();
    }

    /**
     * @param reloadAfterFailed 播放广告SDK加载失败时，是否需要重新加载
     */
    public void setReloadAfterFailed(boolean reloadAfterFailed) {
        isReloadAfterFailed = reloadAfterFailed;
    }

    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }

    /**
     * 上报不合法的展示
     *
     * @param reason 上报原因
     */
    public void onClientShowingLimitation(@NonNull String reason) {
        onClientShowingLimitation(null, reason);
    }

    /**
     * 上报不合法的展示，调用此API的位置都认为是产生了不合法的展示，不调用则上报展示都是合法的，必须依据整体策略进行判别。
     *
     * @param mediation 渠道
     * @param reason    上报原因
     */
    public void onClientShowingLimitation(@Nullable String mediation, @NonNull String reason) {
        // The helper is picked by currentMediation; the mediation argument is only forwarded as
        // the reported channel.
        final AbstractRewardedAd helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            helper.reportShowingLimitation(AdFormat.REWARDED, mediation, reason);
        }
    }

    /**
     * Unlike getAdHelper, this does not reject an empty id, so a list whose last entry is empty
     * returns that entry. A null or empty list logs a warning and returns null.
     */
    public String getAlternateId(Mediation mediation) {
        final List<String> adUnitIds = adUnit.getAdUnitIds(mediation);
        //取列表中最后一个id作为备用id
        if (adUnitIds != null && !adUnitIds.isEmpty()) {
            return adUnitIds.get(adUnitIds.size() - 1);
        } else {
            Logger.logWarning(TAG, "Failed to get adUnitId of " + mediation + ", adUnitIds = " + adUnitIds);
            return null;
        }
    }
}
