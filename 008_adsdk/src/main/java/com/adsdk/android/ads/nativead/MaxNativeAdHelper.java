/*
 * Loads and shows an AppLovin MAX native ad for a placement, trying the ad unit ids in mAdUnitIds
 * in order. loadAdInternal resets the position in that list and loadAdUnit builds a new loader for
 * the next id. The anonymous listener keeps the loaded ad and view in maxAd and adView, and
 * reports load, failure and click events to AdEventUtil and mInternalAdListener. showAd puts the
 * stored view into a container, hidAd hides it, and destroyAd releases it. Extra parameters are
 * kept in a map so that every loader created later receives them.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.interstitial.AdLogger;
import com.adsdk.interstitial.AdShowRestrictor;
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
    
    public MaxNativeAdLoader nativeAdLoader;
    public MaxAd maxAd;
    public View adView;

    public MaxNativeAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    @Override
    public void loadAdInternal(String placement, boolean isRepeat) {
        super.loadAdInternal(placement, isRepeat);
        this.placement = placement;
        // Starting at -1 means the increment in loadAdUnit picks index 0 on the first call.
        layers = -1;
        AdLogger.log("MaxNativeAdHelper", "Request MaxNativeAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadAdUnit();
    }

    /**
     * Each call moves layers forward by one and indexes mAdUnitIds with it directly. After a reset
     * it may be called at most mAdUnitIds.size() times. An empty list makes it return without
     * loading.
     */
    public final void loadAdUnit() {
        if (mAdUnitIds.isEmpty()) {
            return;
        }
        ++layers;
        // the last configured ad unit is the final attempt
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.log("MaxNativeAdHelper", "Request MaxNativeAdHelper frequency " + layers + ", id = " + adUnitId);

        nativeAdLoader = new MaxNativeAdLoader(adUnitId);
        // Parameters stored earlier through setExtraParametersForMax are copied onto this new
        // loader before it loads.
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(nativeAdListener);
        nativeAdLoader.setRevenueListener(ad -> AdEventUtil.logMaxImpressionRevenue(ad, mShowPlacement, mTag, mTag, null, 0.0F));
        if (!TextUtils.isEmpty(placement)) {
            nativeAdLoader.setPlacement(placement);
        }
        setSegment();
        trackAdAdapterRequest("native");
        // With a binder, a view inflated from the binder's layout is passed in so the SDK can fill
        // its bound child views. Without one, the plain loadAd() is used.
        if (null == mViewBinder) {
            nativeAdLoader.loadAd();
        } else {
            MaxNativeAdView maxNativeAdView = createNativeAdView();
            nativeAdLoader.loadAd(maxNativeAdView);
        }
    }

    /**
     * Copies each view id from mViewBinder into MAX's binder. mViewBinder must be non-null, which
     * loadAdUnit checks before calling this.
     */
    public final MaxNativeAdView createNativeAdView() {
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder
                (mViewBinder.getLayoutId())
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

    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {
        @Override
        public void onNativeAdLoaded(MaxNativeAdView nativeAdView, MaxAd ad) {
            super.onNativeAdLoaded(nativeAdView, ad);
            // The ad held from an earlier load is destroyed before its reference is overwritten
            // below, so only the newest ad stays held.
            if (null != nativeAdLoader && null != maxAd) {
                nativeAdLoader.destroy(maxAd);
            }
            // Full width and content height let the view fill the container's width when showAd
            // adds it.
            nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            maxAd = ad;
            adView = nativeAdView;

            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            AdLogger.log("MaxNativeAdHelper", "Request onAdLoaded, waterfallName == " +waterfallName);
            // -1 for size and latency marks an ad that has no waterfall info.
            int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            long latency = waterfallInfo != null? waterfallInfo.getLatencyMillis() :-1;
            AdEventUtil.trackAdAdapterLoadedEvent(
                    "native",
                    adUnitId,
                    placement,
                    getDuration(mRequestTimestamp),
                    null,
                    ad.getNetworkName(),
                    waterfallName,
                    waterfallSize,
                    latency,
                    mCreativeId,
                    ad.getRevenue(),
                    mTag);
            if (null != mInternalAdListener) {
                mInternalAdListener.onAdLoaded(adUnitId,
                        placement,
                        getDuration(mRequestTimestamp),
                        null,
                        ad.getNetworkName(),
                        waterfallName,
                        waterfallSize,
                        latency,
                        ad.getCreativeId(),
                        ad.getRevenue());
            }
        }

        @Override
        public void onNativeAdLoadFailed(String s, MaxError maxError) {
            super.onNativeAdLoadFailed(s, maxError);
            AdEventUtil.trackAdAdapterLoadFailedEvent(
                    "native",
                    s,
                    placement,
                    maxError.getMessage(),
                    getDuration(mRequestTimestamp),
                    mTag);

            if (null != mInternalAdListener) {
                mInternalAdListener.onAdLoadFailed(s,
                        maxError.getCode() + "",
                        maxError.getMessage(),
                        placement,
                        getDuration(mRequestTimestamp));
            }
        }

        @Override
        public void onNativeAdClicked(MaxAd ad) {
            super.onNativeAdClicked(ad);
            // The waterfall name and size are worked out the same way as on load, with null and -1
            // when the info is missing.
            MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
            String waterfallName = waterfallInfo != null ? waterfallInfo.getName() : null;
            int waterfallSize = waterfallInfo != null ? waterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent(
                    "native",
                    adUnitId,
                    placement,
                    null,
                    ad.getNetworkName(),
                    waterfallName,
                    waterfallSize,
                    ad.getCreativeId(),
                    ad.getRevenue(),
                    mTag,
                    mTag);
            if (null != mInternalAdListener) {
                mInternalAdListener.onAdClicked(adUnitId,
                        placement,
                        null,
                        ad.getNetworkName(),
                        waterfallName,
                        waterfallSize,
                        ad.getCreativeId(),
                        ad.getRevenue());
            }
        }
    };
    
    @Override
    public void destroyAd() {
        // A failing destroy is caught and logged, so the fields below are still cleared and
        // super.destroyAd still runs.
        if (null != nativeAdLoader && null != maxAd) {
            try {
                nativeAdLoader.destroy(maxAd);
            } catch (Exception e) {
                AdLogger.log("MaxNativeAdHelper", "MaxNativeAdHelper destroyAd" + e.getMessage());
            }
        }
        nativeAdLoader = null;
        maxAd = null;
        adView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Readiness depends only on a loaded ad being held. It does not check adView or the show
        // restriction.
        return null != maxAd;
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup viewGroup, String placement) {
        // Checks run in this order: show restriction, then missing view, then missing container.
        // Each early exit reports through clientInvokingShowAd with a reason string, while null
        // marks a show that goes ahead.
        if (AdShowRestrictor.getInstance().isRestricted("native")) {
            AdLogger.log("MaxNativeAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (adView == null) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (viewGroup == null) {
            clientInvokingShowAd(placement, "Ad Container Not Found");
            return;
        }
        clientInvokingShowAd(placement, null);
        // A view that is already attached is only made visible again, for example after hidAd. It
        // is not moved into viewGroup, and super.showAd is skipped.
        if (adView.getParent() != null) {
            if (adView.getVisibility() == View.GONE) {
                adView.setVisibility(View.VISIBLE);
            }
            return;
        }
        // The container is cleared first, so the ad replaces whatever it held.
        viewGroup.removeAllViews();
        viewGroup.addView(adView);
        adView.setVisibility(View.VISIBLE);
        super.showAd(viewGroup, placement);
    }

    @Override
    public void hidAd() {
        // The view stays attached while GONE, so the next showAd takes the re-show branch.
        if (null != adView) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        // The value is applied to the current loader and also stored in the map, so that loaders
        // created later by loadAdUnit get it too. A later value for the same key replaces the
        // stored one.
        if (null != nativeAdLoader) {
            nativeAdLoader.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }
    
    public void applyExtraParameters(MaxNativeAdLoader nativeAdLoader) {
        // Returns at once when nothing has been stored. Otherwise each stored entry is set on the
        // given loader.
        if (mMaxExtraParameterMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            nativeAdLoader.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }
}
