/*
 * Loads and shows an AdMob interstitial by walking a waterfall of ad unit ids one request at a
 * time on the UI thread, and reports every load, show, impression, click, close and failure to the
 * event tracker and to the internal listener. loadAdInternal resets the layer index and calls
 * requestAd, which advances the index and loads that id. The shared load callback either stores
 * the ad or, on failure, requests the next id until the list runs out. showAd checks restriction,
 * readiness and memory limits before showing the stored ad after a short delay. The ad field is
 * the shared readiness state: it is set on load and cleared on dismissal, show failure, load
 * failure and destroyAd.
 */
package com.adsdk.admob;

import android.app.Activity;
import android.os.Handler;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdmobInterstitialAdHelper extends OxInterstitialAdHelper {

    /**
     * Loaded ad of the current waterfall; non-null is exactly what isReady reports, so every path
     * that clears it makes the helper not ready until the next successful load.
     */
    public InterstitialAd ad;

    public AdmobInterstitialAdHelper(Activity activity, String placementName) {
        super(activity, placementName);
    }

    @Override
    public void loadAdInternal(String placement, boolean isInvokingFromShowAd) {
        // Without an Activity neither runOnUiThread nor InterstitialAd.load can run, so the whole
        // load is skipped.
        if (mActivity == null) {
            return;
        }
        isReturn = false;
        this.placement = placement;
        // Starts at -1 so the first increment in requestAd lands on index 0; with three ids,
        // successive failures request indexes 0, 1 and 2.
        layers = -1;
        super.loadAdInternal(placement, isInvokingFromShowAd);
        AdLogger.log("Request AdmobInterstitialAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        requestAd();
    }

    /**
     * Requests the next ad unit id of the waterfall on the UI thread.
     */
    public final void requestAd() {
        mActivity.runOnUiThread(() -> {
            // With no ids nothing is requested and layers is left untouched.
            if (mAdUnitIds.isEmpty()) {
                return;
            }
            layers++;
            // Marks the last layer; with three ids, layers 2 equals 3 - 1, so isAllFailed becomes
            // true before that final request.
            isAllFailed = !mAdUnitIds.isEmpty() && layers == (mAdUnitIds.size() - 1);
            adUnitId = mAdUnitIds.get(layers);
            AdLogger.log("Request AdmobInterstitialAdHelper frequency " + layers + ", id = " + adUnitId);
            AdRequest request = new AdRequest.Builder().build();
            AdEventUtil.trackAdAdapterRequestEvent("interstitial", getPlacementName(), placement, layers,mTag);
            // Every layer uses the same loadCallback, so its failure handler is what drives the
            // next layer.
            InterstitialAd.load(mActivity, adUnitId, request, loadCallback);
        });
    }

    /**
     * Reports a display failure with the adapter class name of the current ad, or null when no ad
     * is held; without a listener nothing is reported.
     */
    public final void reportFailure(String showPlacement, String message) {
        if (mInternalAdListener != null) {
            ResponseInfo info = ad == null ? null : ad.getResponseInfo();
            String adapterClassName = info == null ? null : info.getMediationAdapterClassName();
            mInternalAdListener.onAdapterDisplayFailed(adUnitId, message, showPlacement, null, adapterClassName,
                    null, 0, null, getDuration(mRequestTimestamp));
        }
    }

    /**
     * Left empty; load success is reported from the load callback's onAdLoaded.
     */
    @Override
    public void callAdLoadSuccess() {

    }

    @Override
    public void showAd() {
        showAd(null);
    }

    @Override
    public void showAd(String showPlacement) {
        // Checked before the Activity and off the UI thread, so a restricted show goes only
        // through callShowRestrict and never through reportFailure.
        if (AdRestrictManager.getInstance().isRestricted("interstitial")) {
            AdLogger.log("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (mActivity == null) {
            return;
        }
        mActivity.runOnUiThread(() -> {
            // A show without a loaded ad is reported both to the listener and to
            // clientInvokingShowAd, with the same message.
            if (!isReady()) {
                reportFailure(showPlacement, "Ad Not Ready");
                clientInvokingShowAd(showPlacement, "Ad Not Ready");
                return;
            }
            
            // Unlike the not-ready case, a memory-limited show is tracked and reported but does
            // not call clientInvokingShowAd.
            if (OxRemoteConfigHelper.isMemoryLimitReached("interstitial")) {
                AdEventUtil.trackAdMemoryLimitedEvent("interstitial", adUnitId, showPlacement, mTag);
                reportFailure(showPlacement, "Memory limit reached");
                return;
            }
            clientInvokingShowAd(showPlacement, null);
            super.showAd(showPlacement);

            // The no-argument Handler binds to the current thread's looper, which is the UI thread
            // inside runOnUiThread; the ad is checked again because it can be cleared during the
            // 100 ms delay.
            new Handler().postDelayed(() -> {
                if (ad != null) {
                    ad.show(mActivity);
                }
            }, 100);
        });
    }

    @Override
    public void destroyAd() {
        // Dropping the reference makes isReady false right away.
        ad = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Ready from onAdLoaded until dismissal, a show or load failure or destroyAd clears the ad.
        return ad != null;
    }

    public final InterstitialAdLoadCallback loadCallback = new InterstitialAdLoadCallback() {

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            super.onAdLoaded(ad);
            // The parameter shadows the field, so the outer field is named explicitly before both
            // callbacks are attached.
            AdmobInterstitialAdHelper.this.ad = ad;
            AdmobInterstitialAdHelper.this.ad.setFullScreenContentCallback(fullScreenCallback);
            AdmobInterstitialAdHelper.this.ad.setOnPaidEventListener(paidEventListener);
            
            ResponseInfo responseInfo = ad.getResponseInfo();
            mNetworkName = responseInfo.getMediationAdapterClassName();
            
            AdEventUtil.trackAdAdapterLoadedEvent("interstitial", adUnitId, placement, 
                getDuration(mRequestTimestamp), null, mNetworkName, null, 0, 0, null, 0, mTag);
            
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdapterLoaded(adUnitId, placement,
                        getDuration(mRequestTimestamp), null,
                        mNetworkName, null, 0, 0, null, 0);
            }

        }

        @Override
        public void onAdFailedToLoad(LoadAdError adError) {
            super.onAdFailedToLoad(adError);
            // No parameter named ad here, so this clears the helper's field, making isReady false
            // after any failed layer.
            ad = null;
            
            AdEventUtil.trackAdAdapterLoadFailedEvent("interstitial", adUnitId, placement, 
                adError.getMessage(), getDuration(mRequestTimestamp), mTag);
            
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdapterLoadFailed(
                    adUnitId, adError.getCode() + "", adError.getMessage(),
                    placement, getDuration(mRequestTimestamp)
                );
            }

            // fall through to the next ad unit id, if any
            if (layers < mAdUnitIds.size() - 1) {
                // With three ids, a failure at layer 0 requests layer 1; a failure at layer 2 ends
                // the waterfall with no ad held.
                requestAd();
            }
        }
    };

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Stays "unknown" when the ad was already cleared before the paid event arrived.
            String adapter = "unknown";
            if (ad != null) {
                adapter = ad.getResponseInfo().getMediationAdapterClassName();
            }
            
            AdEventUtil.logAdmobImpressionRevenue(
                adUnitId, "interstitial", adapter, adValue,
                mShowPlacement, mTag, mTag);
        }
    };

    public final FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // Dismissal tolerates a cleared ad and reports a null adapter name.
            String adapterClassName = ad == null ? null : ad.getResponseInfo().getMediationAdapterClassName();
            
            AdEventUtil.trackAdAdapterCloseEvent("interstitial", adUnitId, placement, null, 
                adapterClassName, null, 0, 0, null, 0, 
                getDuration(mShowingTimestamp), mTag, mTag);
            
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdapterClosed(
                        adUnitId, mShowPlacement,
                        null, 
                        adapterClassName,
                        null, 0, 0, null, 0,
                        getDuration(mShowingTimestamp));
            }
            
            // Cleared only after reporting so the adapter name could still be read; a later show
            // needs a new load.
            ad = null;
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Reads the adapter name from the ad held during the show, before the field is cleared
            // below.
            String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
            
            AdEventUtil.trackAdAdapterShowFailedEvent("interstitial", adUnitId, placement, 
                null, adapterClassName, null, 0, null, adError.getMessage(), 
                getDuration(mRequestTimestamp), mTag, mTag);
            
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdapterDisplayFailed(adUnitId, adError.getMessage(), mShowPlacement, null, adapterClassName,
                        null, 0, null, getDuration(mRequestTimestamp));
            }

            // The failed ad is dropped before any reload so isReady stays false until a new ad
            // loads.
            ad = null;

            if (mReload) {
                // The flag is set before the reload, which restarts the waterfall from the first
                // id with isInvokingFromShowAd true.
                mIsReloadingInDisplayFailed = true;
                loadAdInternal(placement, true);
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            // Impressions report the show placement to the listener but the load placement to the
            // tracker.
            String adapterClassName = ad.getResponseInfo().getMediationAdapterClassName();
            
            AdEventUtil.trackAdAdapterImpressionEvent("interstitial", adUnitId, placement, null, 
                adapterClassName, null, 0, 0, null, 0, mTag, mTag);
            
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdapterImpression(adUnitId, mShowPlacement,
                        null, adapterClassName,
                        null, 0, 0, null, 0);
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            // Like the dismissal callback, a click tolerates a cleared ad and reports a null
            // adapter name.
            ResponseInfo responseInfo = ad != null ? ad.getResponseInfo() : null;
            String adapterClassName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            
            AdEventUtil.trackAdAdapterClickEvent("interstitial", adUnitId, placement, null, 
                adapterClassName, null, 0, null, 0, mTag, mTag);
            
            if (mInternalAdListener != null) {
                // Clicks report the load placement to the listener, while impressions and closes
                // report mShowPlacement.
                mInternalAdListener.onAdapterClicked(adUnitId, placement,
                        null, adapterClassName,
                        null, 0, null, 0);
            }
        }

    };
}
