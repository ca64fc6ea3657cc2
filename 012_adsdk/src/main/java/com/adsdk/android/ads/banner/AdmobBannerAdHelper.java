/*
 * Loads AdMob banners through a waterfall of ad unit ids and places the loaded banner in a
 * caller's container. loadAdInternal resets the waterfall index and calls requestAd, which
 * replaces the AdView and starts a load for the next id; the shared adListener calls requestAd
 * again on each failure until the last id has been tried. Listener callbacks report load, failure,
 * click, impression, close and paid events both to AdEventUtil and to mInternalAdListener. The
 * adLoaded flag set by those callbacks is what isReady returns, and the autoRefresh flag decides
 * whether showAd resumes the AdView.
 */
package com.adsdk.android.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adsdk.admob.AdEventListener;
import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.AdLogger;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public class AdmobBannerAdHelper extends OxBannerAdHelper {
    /**
     * Auto refresh ad.
     */
    public boolean autoRefresh = true;

    /**
     * AdMob banner.
     */
    public AdView adView;

    /**
     * Set by the load callbacks and read by isReady; volatile so a read sees the latest write from
     * those callbacks.
     */
    public volatile boolean adLoaded;

    public AdmobBannerAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    /**
     * Loads the next ad unit id in the waterfall.
     */
    public final void requestAd() {
        // layers is -1 after loadAdInternal, so the first request uses index 0 and each later call
        // moves one id down the waterfall. An empty id list requests nothing.
        if (mAdUnitIds.isEmpty()) {
            return;
        }
        ++layers;
        // True only when the id just chosen is the last one, e.g. with 3 ids it becomes true when
        // layers reaches 2.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.log("Request AdmobBannerAdHelper " + "frequency " + layers + ", " + "id = " + adUnitId);

        // Each waterfall step uses a new AdView, so the previous one is destroyed before its
        // reference is replaced.
        if (adView != null) {
            adView.destroy();
        }
        adView = new AdView(mActivity);
        // The new view starts paused, and showAd resumes it only when autoRefresh is true.
        pauseAdView();
        AdSize adSize = getAdSize(mActivity);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(adListener);
        adView.setOnPaidEventListener(paidEventListener);

        AdRequest adRequest = new AdRequest.Builder().build();
        trackAdAdapterRequest("banner");
        adView.loadAd(adRequest);
    }

    /**
     * With an Activity and mAdaptive set, the width passed is screen pixels divided by density,
     * e.g. 1080 px at density 3.0 gives 360 dp; any other context or a non-adaptive helper gets
     * the fixed BANNER size.
     */
    public final AdSize getAdSize(Context context) {
        if (context instanceof Activity && mAdaptive) {
            Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
                    context, (int) (displayMetrics.widthPixels / displayMetrics.density));
        }
        return AdSize.BANNER;
    }

    public final void pauseAdView() {
        if (adView != null) {
            adView.pause();
        }
    }

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Stays "unknown" when there is no view or no response info, so the revenue log always
            // gets an adapter name.
            String mediationAdapterClassName = "unknown";
            if (adView != null && adView.getResponseInfo() != null) {
                mediationAdapterClassName = adView.getResponseInfo().getMediationAdapterClassName();
            }
            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "banner", mediationAdapterClassName, adValue, mShowPlacement, mTag, mTag);
        }
    };

    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            String adapterClassName = null;
            ResponseInfo responseInfo = adView.getResponseInfo();
            if (responseInfo != null) {
                adapterClassName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterCloseEvent("banner", adUnitId, placement, null, adapterClassName, null, 0, 0L, null, 0.0,
                    getDuration(mShowingTimestamp),
                    mTag, mTag);
            if (mInternalAdListener != null) {
                // The reported duration runs from mShowingTimestamp, the time the banner was
                // shown, not from the request.
                mInternalAdListener.onAdClosed(adUnitId, placement, null, adapterClassName, null, 0, 0L, null, 0.0, getDuration(mShowingTimestamp));
            }
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // Cleared so isReady turns false while the next id in the waterfall is loading.
            adLoaded = false;
            AdEventUtil.trackAdAdapterLoadFailedEvent("banner", adUnitId, placement, loadAdError.getMessage(),
                    getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null && adView != null) {
                // The numeric error code is passed as a string by concatenating it with an empty
                // string.
                mInternalAdListener.onAdLoadFailed(adUnitId, "" + loadAdError.getCode(), loadAdError.getMessage(), placement,
                        getDuration(mRequestTimestamp));
            }
            // Retries only while a later id remains: with 3 ids, a failure at layers 1 requests
            // index 2, while a failure at layers 2 stops here.
            if (layers < mAdUnitIds.size() - 1) {
                requestAd();
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            // From here isReady returns true until the next loadAdInternal call or a load failure.
            adLoaded = true;
            String adapterClassName = null;
            ResponseInfo responseInfo = adView.getResponseInfo();
            if (responseInfo != null) {
                adapterClassName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterLoadedEvent("banner", adUnitId, placement, getDuration(mRequestTimestamp), null,
                    adapterClassName, null, 0, 0L, null, 0.0, mTag);
            if (mInternalAdListener != null && adView != null) {
                mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null,
                        adapterClassName, null, 0, 0L, null, 0.0);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            String adapterClassName = null;
            ResponseInfo responseInfo = adView.getResponseInfo();
            if (responseInfo != null) {
                adapterClassName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterClickEvent("banner", adUnitId, placement, null, adapterClassName, null, 0, null, 0.0,
                    mTag, mTag);
            if (mInternalAdListener != null && adView != null) {
                // The internal listener gets mShowPlacement, the placement given at show time,
                // while the tracking call above uses the load placement.
                mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, adapterClassName, null, 0, null, 0.0);
            }
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            String adapterClassName = null;
            ResponseInfo responseInfo = adView.getResponseInfo();
            if (responseInfo != null) {
                adapterClassName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterImpressionEvent("banner", adUnitId, placement, null, adapterClassName, "", 0, 0L, null, 0.0,
                    mTag, mTag);
            if (mInternalAdListener != null && adView != null) {
                mInternalAdListener.onAdImpression(adUnitId, mShowPlacement, null, adapterClassName, "", 0, 0L, null, 0.0);
            }
        }
    };

    @Override
    public void loadAdInternal(String placement, boolean p) {
        super.loadAdInternal(placement, p);
        adLoaded = false;
        this.placement = placement;
        layers = -1;
        AdLogger.log("Request AdmobBannerAdHelper " + "，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        requestAd();
    }

    @Override
    public void showAd(ViewGroup adContainer) {
        showAd(adContainer, null);
    }

    @Override
    public void showAd(ViewGroup adContainer, String targetShowPlacement) {
        // The restriction check comes first, so a restricted show returns through callShowRestrict
        // without being reported through clientInvokingShowAd.
        boolean isRestrict = AdRestrictManager.getInstance().isRestricted("banner");
        if (isRestrict) {
            AdLogger.log("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (adView == null || adContainer == null) {
            clientInvokingShowAd(targetShowPlacement, "AdView is null or AdContainer is null");
            return;
        }
        // The show attempt is reported even when no ad has loaded, with "Ad Not Ready" as the
        // reason, and the view is still attached below.
        clientInvokingShowAd(targetShowPlacement, isReady() ? null : "Ad Not Ready");

        // When the memory limit is reached the attempt stays reported above, but the banner is not
        // attached.
        boolean isLimited = OxRemoteConfigHelper.isMemoryLimitReached(
                "banner");
        if (isLimited) {
            AdEventUtil.trackAdMemoryLimitedEvent("banner", adUnitId, targetShowPlacement, mTag);
            return;
        }
        if (autoRefresh) {
            adView.resume();
        }
        ((View) adView).setVisibility(View.VISIBLE);
        // Android does not allow a view that already has a parent to be added to another
        // ViewGroup, so the banner is first detached from any earlier container.
        ViewParent parent = ((View) adView).getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(adView);
        }
        // Clearing the container leaves the banner as its only child.
        adContainer.removeAllViews();
        adContainer.addView(adView);
        super.showAd(adContainer, targetShowPlacement);
    }

    @Override
    public void hidAd() {
        // Hiding sets the view to GONE and pauses it but keeps it, so a later showAd can reattach
        // the same banner.
        if (adView == null) {
            return;
        }
        ((View) adView).setVisibility(View.GONE);
        pauseAdView();
    }

    @Override
    public void destroyAd() {
        if (adView != null) {
            adView.destroy();
        }
        // Nulling the field makes a later showAd report a null AdView and makes hidAd return
        // early.
        adView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return adLoaded;
    }

    @Override
    public void stopAutoRefresh() {
        // The flag is also read by showAd, so the banner stays paused when it is shown again
        // later.
        autoRefresh = false;
        pauseAdView();
    }

    @Override
    public void startAutoRefresh() {
        autoRefresh = true;
        // With no view yet, only the flag changes, and the view is resumed when it is next shown.
        if (adView != null) {
            adView.resume();
        }
    }
}
