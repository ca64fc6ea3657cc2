/*
 * Wraps one named banner ad unit and routes load, show, hide, refresh and destroy calls to a
 * BannerAd helper kept for each mediation. loadAd takes the target mediation from the AdUnit,
 * creates or reuses the helper for it, re-applies the listener and extra parameters, and records
 * that mediation. Every later call looks up the helper under the recorded mediation, so before the
 * first loadAd the map is empty and those calls do nothing. Helpers for earlier mediations stay
 * cached until destroyAd destroys them all.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdUnit;
import com.adsdk.core.BannerAd;
import com.adsdk.core.SdkInitializer;

import java.util.HashMap;
import java.util.Map;

/**
 * This class loads and shows an ad with the banner format.
 */
public class OxBannerAd {

    private static final String TAG = "OxBannerAd";

    private final Activity mActivity;
    private final String mAdUnitName;
    private final AdUnit adUnit;
    /**
     * Entries outlive mediation switches, so switching back to a mediation reuses its earlier
     * helper.
     */
    private final HashMap<Mediation, BannerAd> mAdHelpers = new HashMap<>(1);

    private BannerAdListener mAdListener;
    /**
     * Set only by loadAd; show, hide, refresh, isReady and the showing-limit report all use it as
     * their key.
     */
    private Mediation currentMediation;
    /**
     * Applied to the helper on each getAdHelper call, so values set after a load take effect only
     * at the next loadAd.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    private boolean isReady(Mediation mediation) {
        final BannerAd adHelper = mAdHelpers.get(mediation);
        // False when no helper exists for the mediation, as before the first loadAd or after
        // destroyAd.
        return adHelper != null && adHelper.isConnected();
    }

    @Nullable
    private BannerAd getAdHelper(Mediation mediation) {
        // 每次都根据mediation计算出正确的adUnitId, 避免切换mediation之后加载的广告仍然是旧的mediation
        final String adUnitId = adUnit.getAdUnitId(mediation);
        // Without an ad unit id for this mediation, no helper is created and loadAd only records
        // the mediation.
        if (TextUtils.isEmpty(adUnitId)) {
            AdLog.errorTagged(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }

        BannerAd adHelper = mAdHelpers.get(mediation);
        if (adHelper == null) {
            adHelper = BannerAd.create(mActivity, mediation, adUnitId, mAdUnitName);
        }
        mAdHelpers.put(mediation, adHelper);

        // The listener is assigned again on each call, so a listener set after a load reaches the
        // helper only at the next loadAd.
        adHelper.setListener(mAdListener);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            adHelper.onAdEvent(entry.getKey(), entry.getValue());
        }
        return adHelper;
    }

    public OxBannerAd(@NonNull Activity activity, @NonNull String adUnitName) {
        this.mActivity = activity;
        this.mAdUnitName = adUnitName;
        this.adUnit = AdSdkConfig.INSTANCE.getAdUnit(adUnitName, AdFormat.BANNER);
    }


    /**
     * load banner ad
     */
    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(String switchId) {
        this.currentMediation = adUnit.getTargetMediation();
        AdHelper adHelper = getAdHelper(currentMediation);
        if (adHelper != null) {
            adHelper.requestAd(switchId, currentMediation);
        }
    }

    /**
     * Show banner ad
     *
     * @param adView contains a banner ad container
     */
    public void showAd(ViewGroup adView) {
        // Only this overload configures the WebView suffix; calling showAd(adView, switchId)
        // directly skips that step.
        SdkInitializer.INSTANCE.configureWebViewSuffix();
        showAd(adView, null);
    }

    public void showAd(ViewGroup adView, String switchId) {
        //避免在切换mediation之后先调用show，导致show错误的mediation方法
        BannerAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.show(adView, switchId);
        }
    }

    /**
     * close and remove the ad
     */
    public void hidAd() {
        BannerAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.onClosed();
        }
    }

    /**
     * 停止刷新
     */
    public void stopAutoRefresh() {
        BannerAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            // Stopping refresh is passed to the helper's onLoaded method.
            adHelper.onLoaded();
        }
    }

    /**
     * 开始刷新
     */
    public void startAutoRefresh() {
        BannerAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            // Starting refresh is passed to the helper's onFailed method.
            adHelper.onFailed();
        }
    }


    public void setAdListener(BannerAdListener adListener) {
        mAdListener = adListener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Destroys the helper of every mediation, not only the current one. currentMediation is
        // left unchanged, so isReady returns false until loadAd builds a new helper.
        for (Mediation mediation : mAdHelpers.keySet()) {
            final BannerAd adHelper = mAdHelpers.get(mediation);
            if (adHelper != null) {
                adHelper.destroy();
            }
        }
        mAdHelpers.clear();
    }

    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }

    public void onClientShowingLimitation(@NonNull String placement) {
        onClientShowingLimitation(null, placement);
    }

    public void onClientShowingLimitation(@Nullable final String switchId, @NonNull String placement) {
        BannerAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            // Reported with the BANNER format through the current mediation's helper; nothing is
            // reported if no load has happened.
            adHelper.reportLoadRequest(AdFormat.BANNER, switchId, placement);
        }
    }
}
