/*
 * Loads a native ad through the Max mediation loader, walking a list of ad unit ids one at a time
 * until one fills or the last one fails, and places the resulting view into a caller's container.
 * loadAdInternal resets the position to -1 and calls loadNativeAd. That method advances to the
 * next id, builds a fresh loader carrying the stored extra parameters, and starts the request. The
 * shared listener either keeps the returned ad and view or, on failure, calls loadNativeAd again.
 * The fields nativeAdLoader, nativeAd and adView hold the state of the latest request, and
 * isReady, showAd, hidAd and destroyAd read them.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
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

    /**
     * Replaced by a new loader on every attempt in loadNativeAd, so it refers to the loader for
     * the most recent ad unit id tried.
     */
    public MaxNativeAdLoader nativeAdLoader;
    /**
     * Non-null marks the helper as ready; it is set only on a successful load and cleared by
     * destroyAd.
     */
    public MaxAd nativeAd;
    /**
     * View delivered with the loaded ad; showAd attaches it to the caller's container and hidAd
     * toggles its visibility.
     */
    public View adView;

    public MaxNativeAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    /**
     * One listener instance is attached to every loader the helper creates, so all attempts in the
     * id chain report back through the same callbacks.
     */
    public final MaxNativeAdListener nativeAdListener = new MaxNativeAdListener() {

        @Override
        public void onNativeAdLoaded(final MaxNativeAdView nativeAdView, final MaxAd ad) {
            super.onNativeAdLoaded(nativeAdView, ad);

            // Release the previously loaded ad before keeping the new one
            if (nativeAdLoader != null && nativeAd != null) {
                nativeAdLoader.destroy(nativeAd);
            }

            // Full width with wrap-content height, so the view spans the container horizontally
            // and sizes to its content vertically.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nativeAdView.setLayoutParams(layoutParams);

            nativeAd = ad;
            adView = nativeAdView;

            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = null;
            // -1 and null stand for unknown count, latency and name when the ad carries no
            // waterfall info.
            int latencyCount = -1;
            long latencyMillis = -1;
            if (maxAdWaterfallInfo != null) {
                waterfallName = maxAdWaterfallInfo.getName();
                // The number of network responses, not a time, is what gets passed on as the
                // latency count and waterfall size.
                latencyCount = maxAdWaterfallInfo.getNetworkResponses().size();
                latencyMillis = maxAdWaterfallInfo.getLatencyMillis();
            }
            AdLog.logDebug("MaxNativeAdHelper", "Request onAdLoaded, waterfallName == " + waterfallName);
            AdEventUtil.trackAdAdapterLoadedEvent("native", adUnitId, placement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), waterfallName, latencyCount, latencyMillis, mCreativeId, ad.getRevenue(), mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, ad.getNetworkName(), waterfallName, latencyCount, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }
        }

        @Override
        public void onNativeAdLoadFailed(final String adUnitId, final MaxError error) {
            super.onNativeAdLoadFailed(adUnitId, error);

            AdEventUtil.trackAdAdapterLoadFailedEvent("native", adUnitId, placement, error.getMessage(), getDuration(mRequestTimestamp), mTag);
            // isAllFailed was computed when this attempt started, so it is false while ids remain.
            // With three ids, failures at positions 0 and 1 each trigger a retry with the next id,
            // and only the failure at position 2 reaches the internal listener.
            if (!isAllFailed) {
                loadNativeAd();
                return;
            }
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, error.getCode() + "", error.getMessage(), placement, getDuration(mRequestTimestamp));
            }
        }

        @Override
        public void onNativeAdClicked(final MaxAd ad) {
            super.onNativeAdClicked(ad);
            MaxAdWaterfallInfo maxAdWaterfallInfo = ad.getWaterfall();
            String waterfallName = null;
            int latencyCount = -1;
            if (maxAdWaterfallInfo != null) {
                waterfallName = maxAdWaterfallInfo.getName();
                latencyCount = maxAdWaterfallInfo.getNetworkResponses().size();
            }
            // Mirrors the loaded event but without latency, since only the waterfall name and
            // response count are read here.
            AdEventUtil.trackAdAdapterClickEvent("native", adUnitId, placement, null, ad.getNetworkName(), waterfallName, latencyCount, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(adUnitId, placement, null, ad.getNetworkName(), waterfallName, latencyCount, ad.getCreativeId(), ad.getRevenue());
            }
        }

    };

    // Loads the next ad unit id in the list
    private void loadNativeAd() {
        // layers is the index into mAdUnitIds of the id about to be requested; loadAdInternal sets
        // it to -1, so the first call uses index 0.
        layers++;
        // True when this is the last id in the list. For example, with two ids the second call
        // gives layers 1 == 1, so a failure there ends the chain.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == (mAdUnitIds.size() - 1);
        adUnitId = mAdUnitIds.get(layers);
        AdLog.logDebug("MaxNativeAdHelper", "Request MaxNativeAdHelper frequency " + layers + ", id = " + adUnitId);
        nativeAdLoader = new MaxNativeAdLoader(adUnitId);
        // A new loader starts without extra parameters, so the map filled by
        // setExtraParametersForMax is replayed onto it before loading.
        applyExtraParameters(nativeAdLoader);
        nativeAdLoader.setNativeAdListener(nativeAdListener);
        // Impression revenue is logged with the show placement, not the load placement.
        nativeAdLoader.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(ad, mShowPlacement, mTag, mTag, null, 0.0F);
        });
        if (!TextUtils.isEmpty(placement)) {
            nativeAdLoader.setPlacement(placement);
        }
        setSegment();
        trackAdAdapterRequest("native");

        // Without a view binder the loader is asked to build its own view; with one, a view laid
        // out from the binder's ids is passed in to be filled.
        if (mViewBinder == null) {
            nativeAdLoader.loadAd();
        } else {
            MaxNativeAdView maxNativeAdView = createNativeAdView();
            nativeAdLoader.loadAd(maxNativeAdView);
        }
    }

    /**
     * Maps each id from mViewBinder onto the Max binder builder; it dereferences mViewBinder
     * directly, and loadNativeAd calls it only when that is set.
     */
    public final MaxNativeAdView createNativeAdView() {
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

    @Override
    public void loadAdInternal(String placement, boolean openAutoReload) {
        // The placement is stored before loadNativeAd so that setPlacement and the request
        // tracking both see it.
        super.loadAdInternal(placement, openAutoReload);
        this.placement = placement;
        layers = -1;
        AdLog.logDebug("MaxNativeAdHelper", "Request MaxNativeAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNativeAd();
    }

    @Override
    public void destroyAd() {
        // Destroying can throw; the exception is logged so the fields below are still cleared and
        // the base cleanup still runs.
        if (nativeAdLoader != null && nativeAd != null) {
            try {
                nativeAdLoader.destroy(nativeAd);
            } catch (Exception e) {
                AdLog.logDebug("MaxNativeAdHelper", "MaxNativeAdHelper destroyAd" + e.getMessage());
            }
        }

        nativeAdLoader = null;
        nativeAd = null;
        adView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return nativeAd != null;
    }

    @Override
    public void showAd(ViewGroup viewGroup) {
        showAd(viewGroup, null);
    }

    @Override
    public void showAd(ViewGroup viewGroup, String showPlacement) {
        // A true result from the restriction manager refuses the show and reports it through
        // callShowRestrict before any view work.
        if (AdRestrictManager.getInstance().canShowAd("native")) {
            AdLog.logDebug("MaxNativeAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (adView == null) {
            clientInvokingShowAd(showPlacement, "Ad Not Ready");
            return;
        }

        if (viewGroup == null) {
            clientInvokingShowAd(showPlacement, "Ad Container Not Found");
            return;
        }

        // The show is recorded with no error before the view is attached.
        clientInvokingShowAd(showPlacement, null);
        // The view already sits in a container, for instance after hidAd. It is only made visible
        // again: nothing is re-added and the base showAd is not called a second time.
        if (adView.getParent() != null) {
            if (adView.getVisibility() == View.GONE) {
                adView.setVisibility(View.VISIBLE);
            }
            return;
        }

        // Clears whatever the container held, so the ad view becomes its only child.
        viewGroup.removeAllViews();
        viewGroup.addView(adView);
        adView.setVisibility(View.VISIBLE);

        super.showAd(viewGroup, showPlacement);
    }

    @Override
    public void hidAd() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public double getHighestPrice() {
        // Reports the loaded ad's revenue, or 0 when nothing is loaded.
        return isReady() ? nativeAd.getRevenue() : 0;
    }

    @Override
    public void setExtraParametersForMax(String key, String value) {
        if (nativeAdLoader != null) {
            nativeAdLoader.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }

    public void applyExtraParameters(MaxNativeAdLoader adLoader) {
        if (!mMaxExtraParameterMap.isEmpty()) {
            for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
                adLoader.setExtraParameter(entry.getKey(), entry.getValue());
            }
        }
    }

}
