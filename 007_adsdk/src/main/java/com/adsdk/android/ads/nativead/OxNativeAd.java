/*
 * Native ad for one named ad unit, keeping one BaseNativeAd2 helper per Mediation and created from
 * a Context. The listener, view binder, container view and extra parameters are kept here and
 * pushed into the helper each time loadAd picks it. setViewBinder and setOxNativeAdContainerView
 * also push straight into the current helper, while setAdListener and setExtraParameters do not
 * and take effect at the next loadAd. Show, hide, getAdInfo and limitation reports act on the
 * helper of the last loaded mediation, so before the first loadAd they do nothing or return null.
 */
package com.adsdk.android.ads.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdUnit;
import com.adsdk.core.BaseNativeAd2;
import com.adsdk.core.SdkInitializer;
import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

import java.util.HashMap;
import java.util.Map;

public class OxNativeAd {
    private static final String TAG = "OxNativeAd";
    /**
     * Passed to BaseNativeAd2.create when a helper is first made.
     */
    private final Context context;
    private final String adUnitName;
    private final AdUnit adUnit;
    private Mediation currentMediation;

    private final HashMap<Mediation, BaseNativeAd2> mAdHelpers =
            new HashMap<Mediation, BaseNativeAd2>(1);

    private NativeAdListener mAdListener;
    /**
     * Kept here so a binder set before any load still reaches the helper that getAdHelper creates.
     */
    private ViewBinder mViewBinder;
    /**
     * Applied to the helper only in getAdHelper.
     */
    protected final HashMap<String, String> mExtraParameterMap = new HashMap<>(2);



    private OxNativeAdContainerView adContainerView;

    public OxNativeAd(@NonNull Context context, @NonNull String adUnitName) {
        this.context = context;
        this.adUnitName = adUnitName;
        adUnit = AdSdkConfig.INSTANCE.getAdUnit(adUnitName,AdFormat.NATIVE);
    }

    /**
     * 如果可以展示广告，则返回true
     */
    private boolean isReady(Mediation adType) {
        // True only when a helper exists for this mediation and reports itself connected.
        BaseNativeAd2 adHelper = mAdHelpers.get(adType);
        if (adHelper != null && adHelper.isConnected()) {
            return true;
        }
        return false;
    }

    @Nullable
    private BaseNativeAd2 getAdHelper(Mediation mediation) {

        // get ad unit id
        String adUnitId = adUnit.getAdUnitId(mediation);
        // With no ad unit id for this mediation, no helper is made and loadAd sends no request.
        if (TextUtils.isEmpty(adUnitId)) {
            AdLog.errorTagged(TAG, "Failed to get adUnitId of " + mediation);
            return null;
        }

        BaseNativeAd2 adHelper = mAdHelpers.get(mediation);
        if (adHelper == null) {
             adHelper= BaseNativeAd2.create(context,mediation,adUnitId,adUnitName);
        }
        // Listener, view binder, container and extra parameters are pushed on every call, so a helper reused
        // by a later load gets the latest values.
        mAdHelpers.put(mediation, adHelper);

        adHelper.setAdListener(mAdListener);
        adHelper.setViewBinder(mViewBinder);
        adHelper.setAdContainerView(adContainerView);
        for (Map.Entry<String, String> entry : mExtraParameterMap.entrySet()) {
            adHelper.setExtraParameter(entry.getKey(), entry.getValue());
        }
        return adHelper;
    }

    public void loadAd() {
        loadAd(null);
    }

    public void loadAd(String placement) {
        // Read again each time, so the mediation can change between loads; earlier helpers stay in
        // the map until destroyAd.
        currentMediation = adUnit.getTargetMediation();
        BaseNativeAd2 adHelper = getAdHelper(currentMediation);
        if (adHelper != null) {
            adHelper.requestAd(placement,currentMediation);
        }

    }

    /**
     * Only the current helper receives the container now. getAdHelper re-applies it, so a
     * container set before loadAd reaches the helper created there.
     */
    public void setOxNativeAdContainerView(OxNativeAdContainerView oxNativeAdContainerView){
        this.adContainerView = oxNativeAdContainerView;
        BaseNativeAd2 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.setAdContainerView(oxNativeAdContainerView);
        }
    }

    public OxNativeAdInfo getAdInfo(){
        // Returns null when there is no helper for currentMediation, for example before the first
        // loadAd or after destroyAd.
        BaseNativeAd2 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            return adHelper.getAdInfo();
        }
        return null;
    }

    public void setViewBinder(ViewBinder viewBinder) {
        // Stored for helpers made by later loads and also pushed into the current helper right
        // away.
        this.mViewBinder = viewBinder;
        BaseNativeAd2 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.setViewBinder(viewBinder);
        }
    }

    public void showAd(ViewGroup container) {
        // Only this overload sets the WebView suffix; the two-argument showAd skips it.
        SdkInitializer.INSTANCE.configureWebViewSuffix();
        showAd(container,null);
    }

    public void showAd(ViewGroup container,String placement) {
        BaseNativeAd2 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.showAd(container,placement);
        }


    }

    public void hidAd() {
        BaseNativeAd2 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            adHelper.onClosed();
        }
    }

    /**
     * Not pushed into an existing helper here; it reaches the helper at the next loadAd.
     */
    public void setAdListener(NativeAdListener listener) {
        mAdListener = listener;
    }

    public boolean isReady() {
        return isReady(currentMediation);
    }
    public boolean isLoading(){
        BaseNativeAd2 adHelper = mAdHelpers.get(currentMediation);
        return adHelper != null && adHelper.isReadyToShow();
    }

    public void destroyAd() {
        // Destroys the helpers of all mediations, then clears the map; the stored listener,
        // binder, container and parameters are kept and reapplied at the next load.
        for (Mediation mediation : mAdHelpers.keySet()) {
            BaseNativeAd2 adHelper = mAdHelpers.get(mediation);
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
        // The cast picks the two-argument overload, with a null creative id.
        onClientShowingLimitation((String)null,errorDescription);
    }

    public void onClientShowingLimitation(@Nullable String creativeId, @NonNull String errorDescription){
        BaseNativeAd2 adHelper = mAdHelpers.get(currentMediation);
        if (adHelper != null) {
            // Reported with the NATIVE format to the helper of the last loaded mediation, and
            // skipped when no helper exists.
            adHelper.reportLoadRequest(AdFormat.NATIVE,creativeId, errorDescription);
        }
    }
}
