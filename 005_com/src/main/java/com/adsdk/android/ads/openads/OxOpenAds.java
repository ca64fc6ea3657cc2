/*
 * Loads and shows one open ad unit, looked up by name and format in AdSdkConfig, through one
 * AdHelper per Mediation. loadAd resolves the mediation, builds or reuses that helper, pushes the
 * current listener and extra parameters onto it, then starts loading. showAd, isReady and the
 * limitation reports all act on the helper of the mediation chosen by the most recent loadAd. The
 * listener and extra parameters reach a helper only inside getAdHelper, so set them before loadAd.
 * destroyAd destroys every cached helper and empties the cache.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.core.AdController;
import com.adsdk.core.AdHelper;
import com.adsdk.core.AdUnit;
import com.adsdk.core.Logger;
import com.adsdk.core.MediationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OxOpenAds {

    private static final String TAG = "OxOpenAds";

    private final Activity mActivity;

    @Nullable
    private OpenAdsListener mAdListener;

    private final AdUnit adUnit;

    /**
     * Helpers keyed by mediation, filled by getAdHelper and emptied by destroyAd; a helper is
     * reused across loads of the same mediation.
     */
    private final HashMap<Mediation, AdHelper> mAdHelpers = new HashMap<>(1);

    /**
     * Replayed onto the helper on every getAdHelper call; a later put with the same key replaces
     * the earlier value.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    /**
     * Set by each loadAd; the show, readiness and report calls look up their helper by this key.
     */
    private Mediation currentMediation;

    public OxOpenAds(Activity activity, @NonNull String adUnitName) {
        this.mActivity = activity;
        // The unit config is fetched once here, but its mediation is resolved again on every load.
        adUnit = AdSdkConfig.instance.getAdUnit(adUnitName, AdFormat.OPEN_ADS);
    }

    private boolean isReady(Mediation mediation) {
        AdHelper helper = mAdHelpers.get(mediation);
        return helper != null && helper.isReady();
    }

    @Nullable
    private AdHelper getAdHelper(Mediation mediation) {
        // Only the first id in the list is used. A null or empty list, or an empty first id,
        // returns null and loadAd then does nothing.
        final List<String> adUnitIds = adUnit.getAdUnitIds(mediation);
        if (adUnitIds == null || adUnitIds.isEmpty()) {
            Logger.logError(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }
        String adUnitId = adUnitIds.get(0);
        if (TextUtils.isEmpty(adUnitId)) {
            Logger.logError(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }
        AdHelper helper = mAdHelpers.get(mediation);
        if (helper == null) {
            helper = AdHelper.create(mActivity, mediation, adUnitId, adUnit.getName());
        }
        // Listener and extras are applied again even to a reused helper, so values changed since
        // the previous load reach it.
        mAdHelpers.put(mediation, helper);
        helper.setListener(mAdListener);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            helper.setExtraParameter(entry.getKey(), entry.getValue());
        }
        return helper;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(@Nullable String abId) {
        // The mediation can differ from the previous load; the helper of the old mediation stays
        // cached until destroyAd.
        currentMediation = adUnit.resolveMediation();
        final AdController helper = getAdHelper(currentMediation);
        // When no helper could be built, the call ends without any listener callback.
        if (helper != null) {
            helper.startLoading(abId, currentMediation);
        }
    }

    public void showAd() {
        // Only this overload resets MediationManager before showing; showAd(itemId) skips the
        // reset.
        MediationManager.instance.reset();
        showAd(null);
    }

    public void showAd(String itemId) {
        final AdHelper helper = mAdHelpers.get(currentMediation);
        // Returns quietly if no load has yet created a helper for the current mediation.
        if (helper == null) {
            return;
        }
        helper.show(itemId);
    }

    public void setAdListener(OpenAdsListener adListener) {
        this.mAdListener = adListener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Every cached helper is destroyed, not only the current one; clearing afterwards makes
        // the next loadAd create fresh helpers.
        final Set<Mediation> mediations = mAdHelpers.keySet();
        for (Mediation mediation : mediations) {
            AdHelper adController = mAdHelpers.get(mediation);
            if (adController != null) {
                adController.destroy();
            }
        }
        mAdHelpers.clear();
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
        // The helper is chosen by currentMediation, not by the mediation argument, which is only
        // passed through; nothing is reported before a helper exists.
        final AdHelper helper = mAdHelpers.get(currentMediation);
        if (helper != null) {
            helper.reportShowingLimitation(AdFormat.OPEN_ADS, mediation, reason);
        }
    }
}
