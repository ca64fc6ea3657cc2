/*
 * Loads a native ad by trying an ordered list of ad unit ids one at a time, keeps the loaded ad
 * and its view, and places that view into a caller's container on show. loadAdInternal sets the
 * `layers` index to -1 and calls loadNextAdUnit. That method moves to the next id and builds a
 * fresh loader with the stored extra parameters, the shared listener, a revenue listener, the
 * placement and an optional custom view. The listener's callbacks swap in the new ad, track load,
 * failure and click events, and forward them to mInternalAdListener. destroyAd releases the ad and
 * clears the `ad` field, on which isReady and getHighestPrice depend.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.admob.AdLogger;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;

import java.util.Map;

public class MaxNativeAdHelper extends OxNativeAdHelper {
    private static final String TAG = "MaxNativeAdHelper";

    public MaxNativeAdLoader adLoader;

    public MaxAd ad;
    public View adView;

    public MaxNativeAdHelper(Activity mActivity, String adUnitId) {
        super(mActivity, adUnitId);
    }

    @Override
    public void loadAdInternal(String placement, boolean isReload) {
        super.loadAdInternal(placement, isReload);
        this.placement = placement;
        // Starting at -1 lets the increment in loadNextAdUnit pick index 0 on the first request.
        layers = -1;

        AdLogger.log(TAG, "Request " + TAG + " ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextAdUnit();
    }

    @Override
    public void destroyAd() {
        // Both are needed because the loader releases the ad it produced. A failure there is only
        // logged, so the fields below are still cleared.
        if (adLoader != null && ad != null) {
            try {
                adLoader.destroy(ad);
            } catch (Exception e) {
                AdLogger.log(TAG, TAG + " destroyAd" + e.getMessage());
            }
        }
        // With `ad` null, isReady is false and getHighestPrice returns 0 until a new load
        // succeeds.
        adLoader = null;
        ad = null;
        adView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return ad != null;
    }

    @Override
    public void showAd(ViewGroup container) {
        showAd(container, null);
    }

    @Override
    public void showAd(ViewGroup container, String placement) {
        // The restriction is checked before readiness, so a restricted show is reported as a
        // restriction even when no ad is loaded.
        if (AdRestrictManager.getInstance().isShowRestricted("native")) {
            AdLogger.log(TAG, "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (adView == null) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (container == null) {
            clientInvokingShowAd(placement, "Ad Container Not Found");
            return;
        }

        // A null error message records this as an accepted show request.
        clientInvokingShowAd(placement, null);

        //判断 容器中是否有广告 NativeAd，有广告直接return
        if (adView.getParent() != null) {
            if (adView.getVisibility() == View.GONE) {
                adView.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Clearing the container first leaves the ad view as its only child.
        container.removeAllViews();
        container.addView(adView);
        adView.setVisibility(View.VISIBLE);

        super.showAd(container, placement);
    }

    @Override
    public void hidAd() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    public final void loadNextAdUnit() {
        if (mAdUnitIds.isEmpty()) {
            return;
        }
        // The index is incremented before use. With three ids, the calls use indexes 0, 1 and 2,
        // and only the third sets isAllFailed, since 2 == size - 1. A caller must not call this
        // again once the last id is in use, or get() goes past the list.
        layers++;

        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;

        adUnitId = mAdUnitIds.get(layers);
        AdLogger.log(TAG, "Request " + TAG + " frequency " + layers + ", id = " + adUnitId);

        adLoader = new MaxNativeAdLoader(adUnitId);
        // Parameters are reapplied to every new loader because setExtraParametersForMax can only
        // reach the loader that exists at that moment; the map carries them forward.
        applyExtraParameters(adLoader);
        adLoader.setNativeAdListener(nativeAdListener);
        adLoader.setRevenueListener(ad -> {
            // Revenue is tagged with mShowPlacement, the placement of the show, not the load
            // placement.
            AdEventUtil.logMaxImpressionRevenue(ad, mShowPlacement, mTag, mTag);
        });
        if (!TextUtils.isEmpty(placement)) {
            adLoader.setPlacement(placement);
        }
        setSegment();

        trackAdAdapterRequest("native");

        // Without a binder the loader is called with no view of ours. With one, the custom layout
        // is built and handed over to be filled.
        if (mViewBinder == null) {
            adLoader.loadAd();
        } else {
            MaxNativeAdView adView = buildAdView();
            adLoader.loadAd(adView);
        }
    }

    public final MaxNativeAdView buildAdView() {
        // Each view id comes from mViewBinder, so this must only run when mViewBinder is non-null,
        // as loadNextAdUnit ensures.
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(mViewBinder.getLayoutId())
                .setTitleTextViewId(mViewBinder.getTitleId())
                .setBodyTextViewId(mViewBinder.getBodyId())
                .setIconImageViewId(mViewBinder.getIconId())
                .setMediaContentViewGroupId(mViewBinder.getMediaId())
                .setCallToActionButtonId(mViewBinder.getActionId())
                .setAdvertiserTextViewId(mViewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(mViewBinder.getOptionViewId())
                .build();
        return new MaxNativeAdView(binder, mActivity);
    }

    /**
     * One listener instance is shared by every loader that loadNextAdUnit creates, so it reads the
     * current outer fields rather than per-loader state.
     */
    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd loadedAd) {
            super.onNativeAdLoaded(nativeAdView, loadedAd);
            // Clean up any pre-existing native ad to prevent memory leaks.
            if (adLoader != null && ad != null) {
                adLoader.destroy(ad);
            }

            ((View) nativeAdView).setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ad = loadedAd;
            adView = nativeAdView;

            MaxAdWaterfallInfo mMaxAdWaterfallInfo = loadedAd.getWaterfall();
            String waterfallName = mMaxAdWaterfallInfo != null ? mMaxAdWaterfallInfo.getName() : null;
            AdLogger.log(TAG, "Request onAdLoaded, waterfallName == " + waterfallName);
            // When no waterfall info exists, size and latency are -1, which keeps "no data" apart
            // from a real zero.
            int size = mMaxAdWaterfallInfo != null ? mMaxAdWaterfallInfo.getNetworkResponses().size() : -1;
            long latency = mMaxAdWaterfallInfo != null ? mMaxAdWaterfallInfo.getLatencyMillis() : -1;
            AdEventUtil.trackAdAdapterLoadedEvent("native", adUnitId, placement, getDuration(mRequestTimestamp),
                    null, loadedAd.getNetworkName(), waterfallName, size, latency, mCreativeId,
                    loadedAd.getRevenue(), mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp),
                        null, loadedAd.getNetworkName(), waterfallName, size, latency, loadedAd.getCreativeId(),
                        loadedAd.getRevenue());
            }
        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);
            // The outer placement is read explicitly, because this method's adUnitId parameter
            // shadows the outer field.
            String placement = MaxNativeAdHelper.this.placement;
            String errorMessage = error.getMessage();
            AdEventUtil.trackAdAdapterLoadFailedEvent("native", adUnitId, placement,
                    errorMessage, getDuration(mRequestTimestamp), mTag);

            if (mInternalAdListener != null) {
                // The numeric error code is turned into a string by concatenation with an empty
                // string.
                mInternalAdListener.onAdLoadFailed(adUnitId, "" + error.getCode(), error.getMessage(), placement,
                        getDuration(mRequestTimestamp));
            }
        }

        @Override
        public void onNativeAdClicked(MaxAd ad) {
            super.onNativeAdClicked(ad);

            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int size = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("native", adUnitId, placement, null,
                    ad.getNetworkName(), waterfallName, size, ad.getCreativeId(), ad.getRevenue(),
                    mTag, mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, placement, null,
                        ad.getNetworkName(), waterfallName, size, ad.getCreativeId(), ad.getRevenue());
            }
        }
    };

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // The value applies at once to the current loader, and the map copy lets later loaders
        // from loadNextAdUnit receive it too.
        if (adLoader != null) {
            adLoader.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    public void applyExtraParameters(MaxNativeAdLoader adLoader) {
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            adLoader.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public double getHighestPrice() {
        // The loaded ad's revenue serves as its price; with no ad the result is 0.
        if (isReady()) {
            return ad.getRevenue();
        }
        return 0;
    }
}
