/*
 * Loads and shows a banner through the AppLovin MAX ad view, with a native ad as a stand-by
 * filler. loadAdInternal resets the layer index and starts both the MAX request and the native
 * request. loadMaxAd walks the ad unit id list one step per call, with onAdLoadFailed stepping to
 * the next id. Only the last id may first fetch an APS bid, whose result is attached to the view
 * before loadAdView runs. showAd shows the native ad while the MAX banner is not ready. A later
 * MAX load swaps the banner back in and requests a fresh native ad.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.adsdk.interstitial.AdLogger;
import com.adsdk.interstitial.AdRestrictManager;
import com.adsdk.interstitial.MaxAdSetup;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.nativead.AdMobNativeAdHelper;
import com.adsdk.android.ads.nativead.MaxNativeAdHelper;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.adsdk.android.ads.util.OxApsAdManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.prilaren.core.R;

import java.util.Map;

/**
 * Wrapper implementation of the Max AdView API.
 */
public class MaxBannerAdHelper extends OxBannerAdHelper {
    /**
     * Rebuilt for each ad unit id tried by loadMaxAd, and set to null by destroyAd.
     */
    public MaxAdView adView;
    /**
     * The tag and container from the last accepted showAd call, reused when a native ad or a late
     * MAX load is shown without a new call.
     */
    public String showTag;
    public OxNativeAdHelper nativeAdHelper;
    public ViewGroup adContainer;
    /**
     * Set by MAX load callbacks and read through isReady; volatile because the writes come from
     * listener callbacks rather than the caller's thread.
     */
    public volatile boolean ready;
    public String nativeBannerId;
    /**
     * True while the native filler occupies the container, so the next MAX load knows to swap the
     * banner back in.
     */
    public boolean nativeAdShown = false;
    /**
     * Set when the MAX view is attached by showAd and cleared by hidAd; it gates the automatic
     * native fallback in both listeners.
     */
    public boolean bannerVisible = false;
    /**
     * Remembered separately from the view so that each new MaxAdView built by loadMaxAd gets the
     * same refresh state in loadAdView.
     */
    public boolean autoRefreshEnabled = true;
    public long apsRequestTime;


    public MaxBannerAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    /**
     * Load Native Ad
     */
    public final void loadNativeBanner() {
        // A ready native ad is kept rather than replaced, so repeated load calls do not discard a
        // usable filler.
        if (nativeAdHelper != null && nativeAdHelper.isReady()) {
            return;
        }
        nativeBannerId = OxRemoteConfigHelper.getNative2BannerId();
        AdLogger.log("MaxBannerAdHelper", "Request Native2BannerId : " + nativeBannerId);
        if (TextUtils.isEmpty(nativeBannerId)) {
            return;
        }
        // Ids containing "ca-app-pub" go to the AdMob-backed helper; any other non-empty id goes
        // to the MAX native helper.
        if (nativeBannerId.contains("ca-app-pub")) {
            nativeAdHelper = new AdMobNativeAdHelper(mActivity, nativeBannerId);
        } else {
            nativeAdHelper = new MaxNativeAdHelper(mActivity, nativeBannerId);
        }
        nativeAdHelper.setViewBinder(new ViewBinder.Builder().setLayoutId(R.layout.layout_native_banner_ad).setIconId(R.id.ad_icon).setTitleId(R.id.ad_headline).setBodyId(R.id.ad_body).setActionId(R.id.ad_action).build());
        nativeAdHelper.setAdListener(nativeAdListener);
        nativeAdHelper.loadAd();
    }

    /**
     * Load Native Ad callback
     */
    public final NativeAdListener nativeAdListener = new NativeAdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // Shows the native ad only when a banner is meant to be on screen and no MAX banner
            // has loaded; otherwise it waits as a fallback.
            if (bannerVisible && !isReady()) {
                showNativeAd();
            }
        }
    };

    /**
     * Show Native Ad
     */
    public final void showNativeAd() {
        if (adContainer != null && nativeAdHelper != null) {
            nativeAdShown = true;
            nativeAdHelper.showAd(adContainer, showTag);
            if (mInternalAdListener != null) {
                // No MAX ad backs this display, so the size, network, waterfall, creative and
                // revenue arguments are null or zero.
                mInternalAdListener.onAdDisplayed(adUnitId, showTag, null, null, null, 0, 0, null, 0);
            }
        } else {
            AdEventUtil.trackAdShowFailedEvent("native", nativeBannerId, placement, "", "", "", -1, "", "Ad container is null", getDuration(mShowingTimestamp), mTag);
        }
    }

    /**
     * Load Max Ad
     */
    public final void loadMaxAd() {
        // layers starts at -1 from loadAdInternal, so the first call reads index 0. With three
        // ids, successive failures read 0, 1, then 2, and isAllFailed becomes true on index 2.
        layers++;
        isAllFailed = !mAdUnitIds.isEmpty() && layers == (mAdUnitIds.size() - 1);
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.log("MaxBannerAdHelper", "Request MaxBannerAdHelper frequency " + layers + " ,id = " + adUnitId);
        setSegment();
        // The previous view is detached from its parent and destroyed before a new one replaces
        // it, so the container never keeps a stale view.
        if (adView != null) {
            ViewParent oldParent = adView.getParent();
            if (oldParent instanceof ViewGroup) {
                ((ViewGroup) oldParent).removeView(adView);
            }
            adView.destroy();
        }
        adView = new MaxAdView(adUnitId);
        applyExtraParameters(adView);
        adView.setListener(maxAdListener);
        adView.setRevenueListener(ad -> {
            AdEventUtil.logMaxImpressionRevenue(ad, showTag, mTag, mTag, null, 0);
        });
        // The adaptive banner height comes in dp and is converted to pixels for the layout params,
        // while the width fills the parent.
        int height = MaxAdFormat.BANNER.getAdaptiveSize(mActivity).getHeight();
        int heightPx = AppLovinSdkUtils.dpToPx(mActivity, height);
        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx));
        adView.setExtraParameter("adaptive_banner", String.valueOf(mAdaptive));
        if (!TextUtils.isEmpty(placement)) {
            adView.setPlacement(placement);
        }
        MaxAdSetup.getInstance().setUp(adView, OxAdSdkManager.getInstance().isDebugEnabled());
        // An APS bid is requested only for the last id in the list, for example index 2 of three.
        // Loading then continues from apsAdCallback instead of directly.
        if (OxApsAdManager.getInstance().shouldLoadApsBanner(OxAdSdkManager.getInstance().getContext())
                && !mAdUnitIds.isEmpty() && layers == (mAdUnitIds.size() - 1)) {
            apsRequestTime = System.currentTimeMillis();
            AdEventUtil.trackApsLoadRequestEvent("banner", adUnitId, placement, mTag);
            OxApsAdManager.getInstance().loadApsBannerAd(OxAdSdkManager.getInstance().getContext(), apsAdCallback);
        } else {
            loadAdView();
        }
    }

    /**
     * Load MaxAdView
     */
    public final void loadAdView() {
        // Each loadMaxAd builds a fresh view, so a stopped refresh has to be applied again before
        // every load.
        if (!autoRefreshEnabled) {
            disableAutoRefresh();
        }
        trackAdAdapterRequest("banner");
        adView.loadAd();
    }

    /**
     * APS Listener
     */
    public final ApsAdCallback apsAdCallback = new ApsAdCallback() {
        @Override
        public void onSuccess(Object response) {
            // Success and failure both end in loadAdView. The APS result is passed as a local
            // extra parameter, so the MAX request goes out either way unless the view was
            // destroyed meanwhile.
            AdEventUtil.trackApsLoadFinishEvent("banner", adUnitId, placement, null, getDuration(apsRequestTime), "Success", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_response", response);
                loadAdView();
            }
        }

        @Override
        public void onFailure(Object error) {
            AdEventUtil.trackApsLoadFinishEvent("banner", adUnitId, placement, null, getDuration(apsRequestTime), "Failed", mTag);
            if (adView != null) {
                adView.setLocalExtraParameter("amazon_ad_error", error);
                loadAdView();
            }
        }
    };

    public final void disableAutoRefresh() {
        if (adView != null) {
            // The extra parameter is set before stopAutoRefresh so the pause applies immediately
            // rather than after the current refresh cycle.
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    public final MaxAdViewAdListener maxAdListener = new MaxAdViewAdListener() {

        @Override
        public void onAdExpanded(MaxAd ad) {
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdExpanded();
            }
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdCollapsed();
            }
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            ready = true;
            // The waterfall can be null. In that case the name is null and the response count and
            // latency are reported as -1.
            MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
            String waterFallName = adWaterfallInfo != null ? adWaterfallInfo.getName() : null;
            AdLogger.log("MaxBannerAdHelper", "Request onAdLoaded, waterfallName == " + waterFallName);
            int size = adWaterfallInfo != null ? adWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = adWaterfallInfo != null ? adWaterfallInfo.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterLoadedEvent("banner", adUnitId, placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, latencyMillis, ad.getCreativeId(), ad.getRevenue());
            }

            // While the native filler is shown, a MAX load replaces it in the same container with
            // the same tag. The old native ad is then destroyed and a new one requested for the
            // next gap.
            if (nativeAdShown) {
                nativeAdShown = false;
                showAd(adContainer, showTag);
                if (nativeAdHelper != null) {
                    nativeAdHelper.destroyAd();
                    nativeAdHelper = null;
                }
                loadNativeBanner();
            }
        }

        @Override
        public void onAdLoadFailed(final String adUnitId, final MaxError error) {
            ready = false;
            AdEventUtil.trackAdAdapterLoadFailedEvent("banner", adUnitId, placement, error.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(adUnitId, "" + error.getCode(), error.getMessage(), placement, getDuration(mRequestTimestamp));
            }
            // Failure advances to the next id. With three ids, a failure at index 0 loads index 1,
            // while a failure at index 2 stops retrying.
            if (layers < mAdUnitIds.size() - 1) {
                loadMaxAd();
            }
            // While a banner is meant to be visible, a loaded native banner fills in when a request
            // fails. showNativeAd reports a failed show if no container has been set yet.
            if (bannerVisible && nativeAdHelper != null && nativeAdHelper.isReady()) {
                showNativeAd();
            }
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
            String waterFallName = adWaterfallInfo != null ? adWaterfallInfo.getName() : null;
            int size = adWaterfallInfo != null ? adWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = adWaterfallInfo != null ? adWaterfallInfo.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterImpressionEvent("banner", adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, latencyMillis, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null)
                mInternalAdListener.onAdDisplayed(adUnitId, showTag, ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, latencyMillis, ad.getCreativeId(), ad.getRevenue());
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
            String waterFallName = adWaterfallInfo != null ? adWaterfallInfo.getName() : null;
            int size = adWaterfallInfo != null ? adWaterfallInfo.getNetworkResponses().size() : -1;
            long latencyMillis = adWaterfallInfo != null ? adWaterfallInfo.getLatencyMillis() : -1L;
            AdEventUtil.trackAdAdapterCloseEvent("banner", adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null)
                mInternalAdListener.onAdHidden(adUnitId, showTag, ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, latencyMillis, ad.getCreativeId(), ad.getRevenue(), getDuration(mShowingTimestamp));
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
            String waterFallName = adWaterfallInfo != null ? adWaterfallInfo.getName() : null;
            int size = adWaterfallInfo != null ? adWaterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterClickEvent("banner", adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, ad.getCreativeId(), ad.getRevenue(), mTag, mTag);
            if (mInternalAdListener != null)
                mInternalAdListener.onAdClicked(adUnitId, showTag, ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, ad.getCreativeId(), ad.getRevenue());
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            MaxAdWaterfallInfo adWaterfallInfo = ad.getWaterfall();
            String waterFallName = adWaterfallInfo != null ? adWaterfallInfo.getName() : null;
            int size = adWaterfallInfo != null ? adWaterfallInfo.getNetworkResponses().size() : -1;
            AdEventUtil.trackAdAdapterShowFailedEvent("banner", adUnitId, placement, ad.getSize().toString(), ad.getNetworkName(), waterFallName, size, ad.getCreativeId(), error.getMessage(), getDuration(mShowingTimestamp), mTag, mTag);

        }

    };

    @Override
    public void loadAdInternal(String placement, boolean isLoop) {
        // The superclass runs first. layers is then reset to -1 so loadMaxAd begins again at the
        // first ad unit id, and the native ad loads in parallel.
        super.loadAdInternal(placement, isLoop);
        ready = false;
        this.placement = placement;
        layers = -1;
        AdLogger.log("MaxBannerAdHelper", "Request MaxBannerAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadMaxAd();
        loadNativeBanner();
    }

    @Override
    public void destroyAd() {
        // The native helper is destroyed but the field keeps its reference, so a later
        // loadNativeBanner call checks its isReady first.
        if (adView != null) {
            adView.destroy();
        }
        adView = null;
        if (nativeAdHelper != null) {
            nativeAdHelper.destroyAd();
        }
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String tag) {
        // A restricted banner returns before any state changes, so adContainer and showTag keep
        // their previous values.
        if (AdRestrictManager.getInstance().isRestricted("banner")) {
            AdLogger.log("MaxBannerAdHelper", "show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        // Without a view or a container the failed attempt is still reported through
        // clientInvokingShowAd, with a reason.
        if (adView == null || adContainer == null) {
            clientInvokingShowAd(tag, "AdView is null or AdContainer is null");
            return;
        }
        this.adContainer = adContainer;
        this.showTag = tag;
        // The show attempt is reported here with "Ad Not Ready" as the reason when no MAX banner
        // has loaded. Display continues so the native fallback or a later load can fill the
        // container.
        clientInvokingShowAd(tag, isReady() ? null : "Ad Not Ready");
        // When the memory limit is reached the container and tag are already stored but nothing is
        // attached.
        if (OxRemoteConfigHelper.isMemoryLimitReached("banner")) {
            AdEventUtil.trackAdMemoryLimitedEvent("banner", adUnitId, tag, mTag);
            return;
        }
        if (autoRefreshEnabled) {
            adView.startAutoRefresh();
        }
        // The native filler is used only when MAX has nothing loaded and the native ad is ready;
        // in every other case the MAX view is attached, even if it is still loading.
        if (!isReady() && nativeAdHelper != null && nativeAdHelper.isReady()) {
            showNativeAd();

        } else {
            bannerVisible = true;
            adView.setVisibility(View.VISIBLE);
            ViewParent adViewParent = adView.getParent();
            // An Android view can have only one parent, so it is removed from any earlier
            // container before addView, which would otherwise throw.
            if (adViewParent instanceof ViewGroup) {
                ((ViewGroup) adViewParent).removeView(adView);
            }
            adContainer.removeAllViews();
            adContainer.addView(adView);
            super.showAd(adContainer, tag);
        }
    }

    @Override
    public void hidAd() {
        if (adView == null) {
            return;
        }
        // Besides hiding the view, bannerVisible is cleared so neither listener shows the native
        // fallback while the banner is hidden.
        adView.setVisibility(View.GONE);
        bannerVisible = false;
        disableAutoRefresh();
        if (nativeAdHelper != null) {
            nativeAdHelper.hidAd();
        }
    }

    @Override
    public void stopAutoRefresh() {
        // The flag is cleared first so that views built by later loads also start with refresh
        // stopped.
        autoRefreshEnabled = false;
        disableAutoRefresh();
    }

    @Override
    public void startAutoRefresh() {
        autoRefreshEnabled = true;
        if (adView != null) {
            adView.startAutoRefresh();
        }
    }

    /**
     * set extra parameters for max
     */
    @Override
    public void setExtraParametersForMax(String key, String value) {
        // The value goes onto the current view and into the map, so views built by later loadMaxAd
        // calls receive it through applyExtraParameters.
        if (adView != null) {
            adView.setExtraParameter(key, value);
        }
        mMaxExtraParameterMap.put(key, value);
    }


    /**
     * set extra parameter
     */
    public void applyExtraParameters(MaxAdView adView) {
        if(mMaxExtraParameterMap.isEmpty()){
            return;
        }
        // Each stored key is applied to the given view, with the later value for a key having
        // replaced any earlier one in the map.
        for (Map.Entry<String, String> entry : mMaxExtraParameterMap.entrySet()) {
            adView.setExtraParameter(entry.getKey(), entry.getValue());
        }
    }

}
