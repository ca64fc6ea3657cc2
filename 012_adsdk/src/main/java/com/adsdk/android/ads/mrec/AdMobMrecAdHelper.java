/*
 * Loads and shows a Google Mobile Ads medium-rectangle banner, working through the ad unit ids in
 * mAdUnitIds one at a time as a waterfall. loadAdInternal resets the waterfall position and calls
 * requestAd, which builds a fresh AdView for the current id. The shared adListener keeps the
 * volatile loaded flag up to date. It reports load, click, impression and close events to
 * AdEventUtil and forwards them to mInternalAdListener, and after a failed load it moves on to the
 * next id. showAd moves the view into the caller's container, hidAd and the refresh methods pause
 * or resume it, and destroyAd releases it.
 */
package com.adsdk.android.ads.mrec;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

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

public class AdMobMrecAdHelper extends OxMrecAdHelper {

  public AdView adView;
  /**
   * Written from the ad callbacks and read by isReady; it is cleared when a new load starts and on
   * every failed load.
   */
  public volatile boolean loaded;
  /**
   * Decides whether showAd resumes the view; each view starts paused, so with this false a shown
   * ad stays paused.
   */
  public boolean autoRefresh = true;

  /**
   * Falls back to the network name "unknown" when there is no view or no response info yet, then
   * reports the paid value with the show placement.
   */
  public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
    @Override
    public void onPaidEvent(AdValue adValue) {
      String adNetwork = "unknown";
      if (adView != null && adView.getResponseInfo() != null) {
        adNetwork = adView.getResponseInfo().getMediationAdapterClassName();
      }
      AdEventUtil.logAdmobImpressionRevenue(adUnitId, "mrec", adNetwork, adValue, mShowPlacement, mTag, mTag);
    }
  };


  public final AdListener adListener = new AdListener() {
    @Override
    public void onAdClosed() {
      super.onAdClosed();
      String adNetwork = null;
      ResponseInfo responseInfo = adView.getResponseInfo();
      if (responseInfo != null) {
        adNetwork = responseInfo.getMediationAdapterClassName();
      }

      AdEventUtil.trackAdAdapterCloseEvent(
          "mrec",
          adUnitId, placement, null,
          adNetwork, "", 0, 0,
          null, 0.00d,
          getDuration(mShowingTimestamp), mTag, mTag
      );
      if (mInternalAdListener != null) {
        mInternalAdListener.onAdClosed(adUnitId, placement, null,
            adNetwork, "", 0, 0,
            null, 0.00d,
            getDuration(mShowingTimestamp));
      }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError errorCode) {
      super.onAdFailedToLoad(errorCode);
      loaded = false;

      AdEventUtil.trackAdAdapterLoadFailedEvent("mrec", adUnitId, placement, errorCode.getMessage(), getDuration(mRequestTimestamp), mTag);
      // The adView check skips forwarding once destroyAd has cleared the view.
      if (mInternalAdListener != null && adView != null) {
        mInternalAdListener.onAdLoadFailed(adUnitId, errorCode.getCode() + "", errorCode.getMessage(), placement, getDuration(mRequestTimestamp));
      }
      // Moves to the next id only while layers is below the last index: with 3 ids, failures at
      // layers 0 and 1 request again, and a failure at layer 2 ends the waterfall with loaded
      // false.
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
      loaded = true;
      String adNetwork = null;
      ResponseInfo responseInfo = adView.getResponseInfo();
      if (responseInfo != null) {
        adNetwork = responseInfo.getMediationAdapterClassName();
      }
      AdEventUtil.trackAdAdapterLoadedEvent("mrec", adUnitId, placement, getDuration(mRequestTimestamp), null, adNetwork, null, 0, 0, null, 0.00d, mTag);
      if (mInternalAdListener != null && adView != null) {
        mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, adNetwork, null, 0, 0, null, 0.00d);
      }
    }

    @Override
    public void onAdClicked() {
      super.onAdClicked();
      String adNetwork = null;
      ResponseInfo responseInfo = adView.getResponseInfo();
      if (responseInfo != null) {
        adNetwork = responseInfo.getMediationAdapterClassName();
      }

      AdEventUtil.trackAdAdapterClickEvent("mrec", adUnitId, placement, null, adNetwork, null, 0, null, 0.00d, mTag, mTag);

      if (mInternalAdListener != null && adView != null) {
        mInternalAdListener.onAdClicked(adUnitId, mShowPlacement, null, adNetwork, null, 0, null, 0.00d);
      }
    }

    @Override
    public void onAdImpression() {
      super.onAdImpression();
      String adNetwork = null;
      ResponseInfo responseInfo = adView.getResponseInfo();
      if (responseInfo != null) {
        adNetwork = responseInfo.getMediationAdapterClassName();
      }
      AdEventUtil.trackAdAdapterImpressionEvent(
          "mrec",
          adUnitId, placement, null,
          adNetwork, "", 0, 0,
          null, 0.00d, mTag, mTag
      );

      if (mInternalAdListener != null && adView != null) {
        mInternalAdListener.onAdImpression(adUnitId, mShowPlacement, null,
            adNetwork, "", 0, 0,
            null, 0.00d);
      }
    }
  };

  public AdMobMrecAdHelper(Activity activity, String customAdUnitIds) {
    super(activity, customAdUnitIds);
  }

  @Override
  public void loadAdInternal(String placement, boolean firstRequest) {
    super.loadAdInternal(placement, firstRequest);
    // Cleared before requesting, so isReady reports false while the new waterfall runs.
    loaded = false;

    /*
     * 层级重置为 -1，requestAd() 中会先自增到第一个广告位 id
     * */
    layers = -1;

    this.placement = placement;

    AdLogger.log("Request AdMobMrecAdHelper \uff0c" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
    requestAd();
  }

  /**
   * Advances the waterfall one step; loadAdInternal sets layers to -1 first, so the first call
   * loads index 0. An empty mAdUnitIds requests nothing. isAllFailed turns true only on the last id:
   * with 3 ids it is true once layers reaches 2.
   */
  public final void requestAd() {
    if (mAdUnitIds.isEmpty()) {
      return;
    }
    layers++;
    isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
    adUnitId = mAdUnitIds.get(layers);

    AdLogger.log("Request AdMobMrecAdHelper frequency " + layers + ", id  = " + adUnitId);
    // Destroys the previous view, including one whose load failed, so the helper holds at most one
    // live AdView.
    if (adView != null) {
      adView.destroy();
    }
    adView = new AdView(mActivity);
    // Pauses the new view straight away, so it does not refresh until showAd or startAutoRefresh
    // resumes it.
    pauseAdView();
    adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
    adView.setAdUnitId(adUnitId);
    adView.setAdListener(adListener);
    adView.setOnPaidEventListener(paidEventListener);
    AdRequest adRequest = new AdRequest.Builder().build();
    trackAdAdapterRequest("mrec");
    adView.loadAd(adRequest);
  }

  @Override
  public void showAd(ViewGroup adContainer) {
    // Shows with a null placement.
    showAd(adContainer, null);
  }

  @Override
  public void showAd(ViewGroup adContainer, String placement) {
    // A restricted placement returns before the show attempt is reported or the view is touched.
    if (AdRestrictManager.getInstance().isRestricted("mrec")) {
      AdLogger.log("show ad Restrict " + adUnitId);
      callShowRestrict();
      return;
    }
    if (adView == null || adContainer == null) {
      clientInvokingShowAd(placement, "AdView is null or AdContainer is null");
      return;
    }

    // A not-ready ad is reported with a failure reason, but the code below still attaches it.
    String failReason = null;
    if (!isReady()) {
      failReason = "Ad Not Ready";
    }
    clientInvokingShowAd(placement, failReason);

    // When the memory limit is reached, the attempt has already been reported above, but the view
    // is not attached.
    if (OxRemoteConfigHelper.isMemoryLimitReached("mrec")) {
      AdEventUtil.trackAdMemoryLimitedEvent("mrec", adUnitId, placement, mTag);
      return;
    }

    if (autoRefresh) {
      adView.resume();
    }
    ((View) adView).setVisibility(View.VISIBLE);
    // An Android view can have only one parent, so it is detached from any earlier container;
    // addView would throw otherwise.
    ViewParent oldParent = ((View) adView).getParent();
    if (oldParent instanceof ViewGroup) {
      ((ViewGroup) oldParent).removeView(adView);
    }

    // Clears the container so that this ad is its only child.
    adContainer.removeAllViews();
    adContainer.addView(adView);
    super.showAd(adContainer, placement);
  }

  public final void pauseAdView() {
    if (adView != null) {
      adView.pause();
    }
  }

  @Override
  public void hidAd() {
    if (adView == null) {
      return;
    }
    // The view stays attached but hidden and paused; a later showAd makes it visible again and
    // resumes it if autoRefresh is set.
    adView.setVisibility(View.GONE);
    pauseAdView();
  }

  @Override
  public void destroyAd() {
    if (adView != null) {
      adView.destroy();
    }
    // Clearing the field makes a later showAd report a missing view and makes the listener checks
    // skip forwarding.
    adView = null;
    super.destroyAd();
  }

  @Override
  public boolean isReady() {
    return loaded;
  }

  @Override
  public void stopAutoRefresh() {
    // Also affects later shows, because showAd resumes the view only while this flag is true.
    autoRefresh = false;
    pauseAdView();
  }

  @Override
  public void startAutoRefresh() {
    autoRefresh = true;
    // With no current view, only the flag changes; a view built later by requestAd still starts
    // paused until showAd resumes it.
    if (adView != null) {
      adView.resume();
    }
  }
}
