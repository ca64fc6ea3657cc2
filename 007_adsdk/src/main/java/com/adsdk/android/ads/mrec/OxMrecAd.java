/*
 * MREC ad for one named ad unit, keeping one BaseMrecAd helper per Mediation. loadAd records the
 * unit's target mediation in currentMediation, then creates or reuses that helper, pushes the
 * listener and extra parameters into it and requests an ad. Show, hide, the refresh calls, isReady
 * and limitation reports all act on the helper of currentMediation, so before the first loadAd
 * they do nothing and isReady returns false. destroyAd tears down every helper and empties the
 * map.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdUnit;
import com.adsdk.core.BaseMrecAd;
import com.adsdk.core.SdkInitializer;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.Map;

public class OxMrecAd {
    private static final String TAG = "OxMrecAd";
    private final Activity mActivity;
    private final String mAdUnitName;
    private final AdUnit adUnit;
    private Mediation currentMediation;

    /**
     * Helpers are kept across loads and reused when the same mediation is chosen again, until
     * destroyAd.
     */
    private final HashMap<Mediation, BaseMrecAd> mAdHelpers =
            new HashMap<Mediation, BaseMrecAd>(1);

    private MrecAdListener mAdListener;
    /**
     * Copied into the helper on each getAdHelper call, so values set after loading apply from the
     * next loadAd.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);




    public OxMrecAd(@NonNull Activity activity, @NonNull String adUnitName) {
        mActivity = activity;
        mAdUnitName = adUnitName;
        adUnit = AdSdkConfig.INSTANCE.getAdUnit(adUnitName,AdFormat.MREC);
    }

    /**
     * 如果可以展示广告，则返回true
     */
    private boolean isReady(Mediation adTypeInt) {
        // True only when a helper exists for this mediation and reports itself connected.
        BaseMrecAd adHelper = mAdHelpers.get(adTypeInt);
        if (adHelper != null && adHelper.isConnected()) {
            return true;
        }
        return false;
    }

    @Nullable
    private BaseMrecAd getAdHelper(Mediation mediation) {
        // get ad unit id
        String adUnitId = adUnit.getAdUnitId(mediation);
        // An empty id means no helper is created, and loadAd sends no request.
        if (TextUtils.isEmpty(adUnitId)) {
            AdLog.errorTagged(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }
        BaseMrecAd adHelper = mAdHelpers.get(mediation);
        if (adHelper == null) {
            adHelper = BaseMrecAd.create(mActivity,mediation,adUnitId,mAdUnitName);
        }
        mAdHelpers.put(mediation, adHelper);

        // Pushed on every call, so a helper reused from an earlier load gets the current listener
        // and parameters.
        adHelper.setAdListener(mAdListener);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            adHelper.setExtraParameter(entry.getKey(), entry.getValue());
        }

        return adHelper;
    }


    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(String placement) {
        // Read again on each load; helpers of earlier mediations stay in the map until destroyAd.
        currentMediation = adUnit.getTargetMediation();
        BaseMrecAd adHelper = getAdHelper(currentMediation);
        if (adHelper != null) {
            adHelper.requestAd(placement,currentMediation);
        }
    }

    public void showAd(ViewGroup container) {
        // Only this overload sets the WebView suffix; the two-argument showAd skips it.
        SdkInitializer.INSTANCE.configureWebViewSuffix();
        showAd(container,null);
    }

    public void showAd(ViewGroup container,String placement) {
        // Uses the helper from the most recent loadAd and puts its ad into the given container.
        BaseMrecAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.showAd(container,placement);
        }
    }

    public void hidAd() {
        // Like the calls below, this does nothing when no helper exists for currentMediation.
        BaseMrecAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.onClosed();
        }
    }
    public void stopAutoRefresh(){
        BaseMrecAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.onLoaded();
        }
    }
    public void startAutoRefresh(){
        BaseMrecAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.onFailed();
        }
    }

    public void setAdListener(MrecAdListener listener) {
        mAdListener = listener;
    }


    public boolean isReady() {
        return isReady(currentMediation);
    }

    public void destroyAd() {
        // Destroys the helpers of all mediations loaded so far, then clears the map so later calls
        // find nothing until the next loadAd.
        for (Mediation mediation : mAdHelpers.keySet()) {
            BaseMrecAd adHelper = mAdHelpers.get(mediation);
            if (adHelper != null) {
                adHelper.destroy();
            }
        }
        mAdHelpers.clear();
    }



    public void setExtraParameters(@NonNull String key, @Nullable String value) {
        mExtraParameterMap.put(key, value);
    }


    public void onClientShowingLimitation(@NonNull String errorDescription){
        // The cast selects the two-argument overload, with a null creative id.
        onClientShowingLimitation((String)null,errorDescription);
    }

    public void onClientShowingLimitation(@Nullable String creativeId, @NonNull String errorDescription){
        BaseMrecAd adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.reportLoadRequest(AdFormat.MREC,creativeId, errorDescription);
        }
    }
}
