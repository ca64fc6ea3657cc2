/*
 * Loads an AdMob native ad and turns it into the view used as this ad's native interstitial view,
 * which OxNativeInterstitialActivity then shows. loadAdInternal moves to the UI thread, builds an
 * AdLoader, lets AdmobDynamicFloorHelper set the floor and targeting on the request, and sends it.
 * The forNativeAd callback destroys any earlier ad, keeps the new one in mNativeAd, binds it into
 * a NativeAdView laid out as mViewBinder describes, and reports success or failure. mNativeAd is
 * shared by that callback, the paid-event listener, isReady, onOxAdLoaded and destroyAd; destroyAd
 * also runs on the UI thread.
 */
package com.prilaren.ads.adapter.admob.interstitial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventListener;
import com.adsdk.core.AdEvents;
import com.adsdk.core.AdInstance;
import com.adsdk.core.IdConfig;
import com.adsdk.internal.BaseNativeInterstitialAd;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.nativead.ViewBinder;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.prilaren.ads.adapter.admob.AdmobDynamicFloorHelper;
import com.prilaren.core.R;

public class OxAdmobNativeInterstitialAd extends BaseNativeInterstitialAd {
  private static final String TAG = "OxAdmobNativeInterstitialAd";

  @Nullable
  private NativeAd mNativeAd;
  /**
   * Fixed layout and view ids, set once at construction, that bindNativeAdView uses to find the
   * asset views.
   */
  private final ViewBinder mViewBinder = createViewBinder();

  /**
   * A load failure goes both to onOxAdLoadFail and to the interstitial load-failed notification;
   * clicks and impressions are forwarded to the SDK's reporting.
   */
  private final AdListener mAdLoadListener = new AdListener() {
    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
      onOxAdLoadFail(adError.getMessage());
      notifyNativeInterstitialLoadFailed(adError.getMessage());
    }

    @Override
    public void onAdClicked() {
      notifyNativeInterstitialClicked();
    }

    @Override
    public void onAdImpression() {
      AdEvents.logAdAdapterImpression(getOxPlacementParams(), getAdEventParams());
    }
  };

  private final OnPaidEventListener mOnPaidEventListener = new OnPaidEventListener() {
    @Override
    public void onPaidEvent(@NonNull AdValue adValue) {
      // mNativeAd is read when the event fires, so if the ad has been destroyed by then, revenue
      // is tracked with a null response info.
      AdEvents.trackAdmobRevenue(
          mNativeAd == null ? null : mNativeAd.getResponseInfo(),
          adValue,
          getAdEventParams());
    }
  };

  public OxAdmobNativeInterstitialAd(
      AdInstance placementParams,
      IdConfig idConfig,
      Context context,
      AdEventListener adEventParams
  ) {
    super(placementParams, idConfig, context, adEventParams);
  }

  private ViewBinder createViewBinder() {
    return new ViewBinder.Builder()
        .setLayoutId(R.layout.layout_native_interstitial_applovin)
        .setMediaId(R.id.flMedia)
        .setIconId(R.id.ivIcon)
        .setTitleId(R.id.tvTitle)
        .setBodyId(R.id.tvDesc)
        .setActionId(R.id.btnCreative)
        .setOptionViewId(R.id.rlLogo)
        .setAdvertiserId(R.id.tvAdvertiser)
        .build();
  }

  private NativeAdView bindNativeAdView(Context context, NativeAd nativeAd) {
    NativeAdView adView = new NativeAdView(context);
    View contentView = LayoutInflater.from(context)
        .inflate(mViewBinder.getLayoutId(), adView, false);
    adView.addView(contentView);

    TextView titleView = adView.findViewById(mViewBinder.getTitleId());
    // Each asset is filled and registered only when the layout has the view and the ad supplies
    // the asset; otherwise the view keeps its inflated content.
    if (titleView != null && nativeAd.getHeadline() != null) {
      titleView.setText(nativeAd.getHeadline());
      adView.setHeadlineView(titleView);
    }

    TextView bodyView = adView.findViewById(mViewBinder.getBodyId());
    if (bodyView != null && nativeAd.getBody() != null) {
      bodyView.setText(nativeAd.getBody());
      adView.setBodyView(bodyView);
    }

    TextView actionView = adView.findViewById(mViewBinder.getActionId());
    if (actionView != null && nativeAd.getCallToAction() != null) {
      actionView.setText(nativeAd.getCallToAction());
      adView.setCallToActionView(actionView);
    }

    ImageView iconView = adView.findViewById(mViewBinder.getIconId());
    if (iconView != null && nativeAd.getIcon() != null) {
      iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
      adView.setIconView(iconView);
    }

    // The media slot may be any placeholder view; replaceWithMediaView swaps in a MediaView when
    // it isn't one already.
    MediaView mediaView = replaceWithMediaView(adView.findViewById(mViewBinder.getMediaId()));
    if (mediaView != null) {
      adView.setMediaView(mediaView);
    }

    // Called after all the asset views have been set, so the ad is registered together with those
    // views.
    adView.setNativeAd(nativeAd);
    return adView;
  }

  @Nullable
  private MediaView replaceWithMediaView(@Nullable View mediaPlaceholderView) {
    if (mediaPlaceholderView == null) {
      return null;
    }
    if (mediaPlaceholderView instanceof MediaView) {
      return (MediaView) mediaPlaceholderView;
    }
    // A placeholder with no ViewGroup parent cannot be swapped, so no media view is registered.
    if (!(mediaPlaceholderView.getParent() instanceof ViewGroup)) {
      return null;
    }
    ViewGroup parent = (ViewGroup) mediaPlaceholderView.getParent();
    int index = parent.indexOfChild(mediaPlaceholderView);
    ViewGroup.LayoutParams layoutParams = mediaPlaceholderView.getLayoutParams();
    MediaView mediaView = new MediaView(mediaPlaceholderView.getContext());
    // The MediaView goes in at the same index with the same layout params, so it takes exactly the
    // placeholder's place in the layout.
    parent.removeView(mediaPlaceholderView);
    parent.addView(mediaView, index, layoutParams);
    return mediaView;
  }

  private void destroyLoadedNativeAd() {
    if (mNativeAd != null) {
      mNativeAd.destroy();
      mNativeAd = null;
    }
  }

  @Override
  public void loadAdInternal(AbstractAd.AdLoadListener adListener) {
    mAdListener = adListener;
    // Reset before the posted work runs, so the value stays 0 until the helper computes a floor on
    // the UI thread.
    mDynamicFloorECPM = 0;
    runOnUiThread(() -> {
      Context context = OxAdSdkManager.getInstance().getContext();
      if (context == null) {
        notifyNativeInterstitialLoadFailed("Admob context is unavailable");
        return;
      }
      AdLoader adLoader = new AdLoader.Builder(context, getAdUnitId())
          .forNativeAd(nativeAd -> {
            // A reload can deliver a new ad while an older one is held; the older one is destroyed
            // before it is replaced.
            destroyLoadedNativeAd();
            mNativeAd = nativeAd;
            mNativeAd.setOnPaidEventListener(mOnPaidEventListener);
            setNativeInterstitialView(bindNativeAdView(context, nativeAd));
            // If no view was stored from the bind, the ad is destroyed and the load is reported as
            // failed, so isReady never sees a half-built ad.
            if (!hasNativeInterstitialView()) {
              mNativeAd.destroy();
              mNativeAd = null;
              notifyNativeInterstitialLoadFailed("Failed to bind Admob native interstitial view");
              return;
            }
            // onOxAdLoaded runs before the loaded notification, so mediation info and revenue are
            // set by the time listeners hear of the load.
            onOxAdLoaded();
            notifyNativeInterstitialLoaded();
          })
          .withAdListener(mAdLoadListener)
          .withNativeAdOptions(
              new NativeAdOptions.Builder()
                  .build())
          .build();
      AdRequest.Builder builder = new AdRequest.Builder();
      // The helper may add custom targeting to the builder, so it must run before builder.build().
      mDynamicFloorECPM = AdmobDynamicFloorHelper.apply(
          builder,
          mIdConfig,
          getOxPlacementParams(),
          TAG,
          TAG);
      onOxAdRequest();
      adLoader.loadAd(builder.build());
    });
  }

  @Override
  public boolean isReady() {
    // Ready only when both the loaded ad and its bound view exist.
    return mNativeAd != null && hasNativeInterstitialView();
  }

  @Override
  public void destroyAd() {
    // Runs on the UI thread like the load callback, so it does not race with a bind in progress.
    runOnUiThread(() -> {
      destroyLoadedNativeAd();
      clearNativeInterstitialView();
    });
  }

  @Override
  public void setExtraParameter(@NonNull String s, @Nullable String s1) {

  }

  @Override
  public void onOxAdLoaded() {
    ResponseInfo responseInfo;
    // Mediation info is filled in only when a response is available; it records the adapter class
    // name and the mediation group name, and leaves the other fields empty or zero.
    if (mNativeAd != null && (responseInfo = mNativeAd.getResponseInfo()) != null) {
      getAdEventParams().setMediationInfo(
          null,
          responseInfo.getMediationAdapterClassName(),
          responseInfo.getResponseExtras().getString("mediation_group_name"),
          0,
          0L,
          null,
          0.0
      );
    }
    setRevenue(getLocalRevenue(0.0));
    super.onOxAdLoaded();
  }
}
