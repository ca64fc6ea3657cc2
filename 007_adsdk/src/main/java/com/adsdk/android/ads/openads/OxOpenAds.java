/*
 * Loads and shows open-app ads for one named ad unit, caching at most one BaseOpenAds helper per
 * Mediation. loadAd asks the AdUnit config for the target mediation, records it in
 * currentMediation, then gets or creates that mediation's helper and requests an ad. showAd,
 * isReady and onClientShowingLimitation all look up the helper under currentMediation, so they do
 * nothing, or report false, until a loadAd call has created one.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdUnit;
import com.adsdk.core.BaseOpenAds;
import com.adsdk.core.SdkInitializer;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OxOpenAds {
    private static final String TAG = "OxOpenAds";

    private final Activity mActivity;
    private final AdUnit adUnit;
    private final String mAdUnitName;
    private OpenAdsListener mAdListener;
    private final HashMap<Mediation, BaseOpenAds> mAdHelpers = new HashMap<>(1);

    /**
     * Null until the first loadAd; HashMap accepts a null key, so lookups before then just return
     * null.
     */
    private Mediation currentMediation;
    /**
     * Replayed into the helper on every getAdHelper call; a repeated key keeps only its latest
     * value.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);

    public OxOpenAds(Activity activity, @NonNull String adUnitName) {
        mActivity = activity;
        mAdUnitName = adUnitName;
        adUnit = AdSdkConfig.INSTANCE.getAdUnit(adUnitName, AdFormat.OPEN_ADS);
    }

    private boolean isReady(Mediation mediation) {
        BaseOpenAds openAdsHelper = mAdHelpers.get(mediation);
        return openAdsHelper != null && openAdsHelper.isConnected();
    }

    @Nullable
    private BaseOpenAds getAdHelper(Mediation mediation) {
        // A null or empty id for this mediation returns null here, so loadAd sends no request.
        String adUnitId = adUnit.getAdUnitId(mediation);
        if (TextUtils.isEmpty(adUnitId)) {
            AdLog.errorTagged(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }

        BaseOpenAds helper = mAdHelpers.get(mediation);
        if (helper == null) {
            helper = BaseOpenAds.create(mActivity, mediation, adUnitId, mAdUnitName);
        }

        // The listener and every extra parameter are re-applied even to a cached helper, so
        // setAdListener or setExtraParameters called after a load takes effect at the next loadAd.
        mAdHelpers.put(mediation, helper);
        helper.setAdListener(mAdListener);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            helper.onAdEvent(entry.getKey(), entry.getValue());
        }
        return helper;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(@Nullable String network) {
        currentMediation = adUnit.getTargetMediation();

        BaseOpenAds helper = getAdHelper(currentMediation);
        if (helper != null) {
            helper.requestAd(network, currentMediation);
        }
    }

    public void showAd() {
        // Only this no-argument overload runs the web-view suffix setup before showing.
        SdkInitializer.INSTANCE.configureWebViewSuffix();
        showAd(null);
    }

    public void showAd(String network) {
        // Uses the mediation from the last loadAd; before any load, or after destroyAd, no helper
        // is found and the call returns silently.
        BaseOpenAds helper = mAdHelpers.get(currentMediation);
        if (helper == null) {
            return;
        }

        helper.showAd(mActivity, network);
    }

    public void setAdListener(OpenAdsListener listener) {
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
            BaseOpenAds ads = mAdHelpers.get(key);
            if (ads != null) {
                ads.destroy();
            }
        }
        // currentMediation is left unchanged, so a later showAd finds nothing until loadAd builds
        // a new helper.
        mAdHelpers.clear();
    }

    public void setExtraParameters(@NonNull String eventKey, @Nullable String eventValue) {
        mExtraParameterMap.put(eventKey, eventValue);
    }

    public void onClientShowingLimitation(@NonNull String adUnit) {
        onClientShowingLimitation(null, adUnit);
    }

    public void onClientShowingLimitation(@Nullable String network, @NonNull String adUnit) {
        // The adUnit parameter is a name the caller passes in and is separate from the adUnit
        // field; the report goes only to the current mediation's helper, if there is one.
        BaseOpenAds ads = mAdHelpers.get(currentMediation);
        if (ads != null) {
            ads.reportLoadRequest(AdFormat.OPEN_ADS, network, adUnit);
        }
    }
}
