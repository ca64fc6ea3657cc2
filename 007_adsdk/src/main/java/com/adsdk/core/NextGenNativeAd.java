/*
 * Loads a native ad by walking a list of ad unit ids in order, trying the next id after each
 * failure until one fills or the list runs out. A loaded ad is kept in loadedAd and stamped with
 * its load time; showAd later wraps it in a NativeAdView, either by inflating the viewBinder
 * layout or by reusing adContainerView, and puts it in the caller's container. Once shown, the ad
 * becomes currentAd and gets adEventCallback, which reports clicks, impressions, revenue and
 * closes. Each listener callback is handed to postOnMain.
 */
package com.adsdk.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.nativead.OxNativeAdActionView;
import com.adsdk.android.ads.nativead.OxNativeAdBobyView;
import com.adsdk.android.ads.nativead.OxNativeAdTitleView;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.union.core.R;

import java.util.Date;
import java.util.List;

/**
 * 原生广告加载器
 */
public class NextGenNativeAd extends BaseNativeAd2 {

    /**
     * Set true by the loader callback and false on failure, show or destroy; volatile because the
     * loader callback writes it and isReady reads it.
     */
    public volatile boolean adReady;
    public NativeAdView adView;
    /**
     * Most recent successful load; showAd compares it with currentAd to decide whether a new view
     * must be built.
     */
    public NativeAd loadedAd;
    public boolean loading = false;
    /**
     * Ad currently rendered in adView and wired to adEventCallback; adapter names for reports are
     * read from it.
     */
    public NativeAd currentAd;
    /**
     * Wall-clock millis of the last successful load, checked by isReady through
     * AppUtils.isWithinHours(1L, ...).
     */
    public long loadedAtMillis = 0;


    public NextGenNativeAd(Context context, String adFormat, String adUnitId) {
        super(context, adFormat, adUnitId);
    }

    /**
     * Tries one ad unit id; loadAd must first set frequencyIndex to -1, so the first call requests
     * index 0 and each failure callback moves one step further.
     */
    private void loadNextAdUnit() {
        frequencyIndex++;
        // Marks whether this request uses the last id, e.g. with 3 ids only index 2 sets
        // lastFrequency true.
        lastFrequency = !adUnitIds.isEmpty() && frequencyIndex == adUnitIds.size() - 1;
        // 加载下一个id
        adUnitId = adUnitIds.get(frequencyIndex);
        AdLog.debug("Request NextGenNativeAdHelper frequency " + frequencyIndex + ", id = " + adUnitId);
        prepareLoad(adFormat);

        // Flags are reset before the async request so isReady reports false while the load is in
        // flight.
        adReady = false;
        loading = true;
        NativeAdLoader.load(
                new NativeAdRequest.Builder(adUnitId, List.of(NativeAd.NativeAdType.NATIVE)).build(),
                new NativeAdLoaderCallback() {
                    @Override
                    public void onNativeAdLoaded(NativeAd nativeAd) {
                        NativeAdLoaderCallback.super.onNativeAdLoaded(nativeAd);
                        // Stores the ad and its load time before notifying, so a listener reacting
                        // to onAdLoaded already sees isReady pass.
                        adReady = true;
                        loading = false;
                        loadedAd = nativeAd;
                        loadedAtMillis = new Date().getTime(); // Get the time in milliseconds
                        ResponseInfo info = nativeAd.getResponseInfo();
                        // Response info can be absent, in which case the adapter name is reported
                        // as null.
                        String adapterName = info != null ? info.getAdapterClassName() : null;
                        AdEventReporter.reportAdAdapterLoadedNoFloor(adFormat, adUnitId, placement, elapsedSince(requestTime), null, adapterName, null, 0, 0, null, 0, timestamp);
                        postOnMain(() -> NextGenNativeAd.this.onAdLoaded(adUnitId, placement, elapsedSince(requestTime), null, adapterName, null, 0, 0, null, 0));
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        NativeAdLoaderCallback.super.onAdFailedToLoad(adError);
                        AdLog.logAdmobLoadFail(adError);
                        adReady = false;
                        loading = false;
                        AdEventReporter.reportAdAdapterFailed(adFormat, adUnitId, placement, adError.getMessage(), elapsedSince(requestTime), timestamp);
                        // Waterfall step: with 3 ids, a failure at index 0 or 1 requests the next
                        // id, and only a failure at index 2 reaches onAdLoadFailed.
                        if (frequencyIndex < adUnitIds.size() - 1) {
                            postOnMain(() -> loadNextAdUnit());
                            return;
                        }
                        // The code becomes a string, and the message is the code joined to the
                        // text with no separator, e.g. code 3 with "No fill" gives "3No fill".
                        postOnMain(() -> onAdLoadFailed(adUnitId, adError.getCode() + "", (adError.getCode() + adError.getMessage()), placement, elapsedSince(requestTime)));
                    }
                }
        );
    }

    /**
     * Uses currentAd, not loadedAd, so it yields null until an ad has been shown or when response
     * info is absent.
     */
    private String getAdapterClassName() {
        ResponseInfo response = currentAd == null ? null : currentAd.getResponseInfo();
        return response == null ? null : response.getAdapterClassName();
    }

    /**
     * 使用 NativeAdView 包装，原生渲染
     */
    public final NativeAdView createNativeAdView(Context context, NativeAd nativeAd) {
        // Two rendering paths: with a viewBinder a fresh layout is inflated per call, otherwise
        // the shared adContainerView is moved into the wrapper. Each asset view is registered only
        // if the layout contains it.
        NativeAdView nativeAdView = new NativeAdView(context);
        // 自定义渲染
        if (viewBinder != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the wrapper is attached as its parent on the next line so
            // findViewById on nativeAdView can reach the binder ids.
            View adView = inflater.inflate(viewBinder.getLayoutId(), null); // 新建 adView 作为真正的广告view
            nativeAdView.addView(adView); // nativeAdView 只用于包装 adView

            // 广告主标题
            TextView headlineView = nativeAdView.findViewById(viewBinder.getTitleId());
            if (headlineView != null) {
                headlineView.setText(nativeAd.getHeadline());
                nativeAdView.setHeadlineView(headlineView);
            }
            // 描述
            TextView bodyView = nativeAdView.findViewById(viewBinder.getBodyId());
            if (bodyView != null) {
                bodyView.setText(nativeAd.getBody());
                nativeAdView.setBodyView(bodyView);
            }

            TextView actionView = nativeAdView.findViewById(viewBinder.getActionId());
            if (actionView != null) {
                actionView.setText(nativeAd.getCallToAction());
                nativeAdView.setCallToActionView(actionView);
            }

            // 图标
            ImageView iconView = nativeAdView.findViewById(viewBinder.getIconId());
            if (iconView != null) {
                if (nativeAd.getIcon() != null) {
                    iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                }
                nativeAdView.setIconView(iconView);
            }

            // 注册到 nativeAdView，需要创建 MediaView
            nativeAdView.registerNativeAd(nativeAd, toMediaView(nativeAdView.findViewById(viewBinder.getMediaId())));

            // 星级
            ViewGroup starRatingContentView = nativeAdView.findViewById(viewBinder.getStarRatingViewId());
            // A star view replaces the container's children only when a rating exists and maps to
            // a drawable, e.g. 4.2 shows the 4-star image while 3.0 leaves the container
            // untouched.
            if (nativeAd.getStarRating() != null && starRatingContentView != null) {
                Drawable starDrawable = getStarDrawable(nativeAd.getStarRating().floatValue());
                if (starDrawable != null) {
                    // The new ImageView copies the container's current layout params before the
                    // container's old children are removed.
                    ImageView starRatingView = new ImageView(this.context.getApplicationContext());
                    starRatingView.setLayoutParams(starRatingContentView.getLayoutParams());
                    starRatingView.setImageDrawable(starDrawable);
                    starRatingContentView.removeAllViews();
                    starRatingContentView.addView(starRatingView);
                    nativeAdView.setStarRatingView(starRatingContentView);
                }
            }

            // 品牌
            TextView advertiser = nativeAdView.findViewById(viewBinder.getAdvertiserId());
            if (advertiser != null && nativeAd.getAdvertiser() != null) {
                advertiser.setText(nativeAd.getAdvertiser());
                nativeAdView.setAdvertiserView(advertiser);
            }
        } else {
            // NativeAdView 作为广告父容器
            AppUtils.removeFromParent(adContainerView);
            nativeAdView.removeAllViews();
            nativeAdView.addView(adContainerView);

            // 广告主标题
            OxNativeAdTitleView titleView = adContainerView.getAdTitleView();
            if (titleView != null) {
                nativeAdView.setHeadlineView(titleView);
            }
            // 描述及操作
            OxNativeAdBobyView bodyView = adContainerView.getAdBodyView();
            if (bodyView != null) {
                nativeAdView.setBodyView(bodyView);
            }
            OxNativeAdActionView actionView = adContainerView.getAdActionView();
            if (actionView != null) {
                nativeAdView.setCallToActionView(actionView);
            }

            // 图标
            ViewGroup iconContainer = adContainerView.getAdIconView();
            if (iconContainer != null) {
                // Cleared on every render so icons from a previous ad do not pile up; the
                // container is registered as the icon view even when the ad has no icon.
                iconContainer.removeAllViews();
                if (nativeAd.getIcon() != null) {
                    ImageView icon = new ImageView(AdSdkConfig.context);
                    icon.setImageDrawable(nativeAd.getIcon().getDrawable());
                    iconContainer.addView(icon);
                }
                nativeAdView.setIconView(iconContainer);
            }

            // 注册到 nativeAdView
            nativeAdView.registerNativeAd(nativeAd, toMediaView(adContainerView.getAdPrimaryView()));

            // 星级
            FrameLayout starRatingContentView = adContainerView.getStarRatingContentView();
            if (nativeAd.getStarRating() != null && starRatingContentView != null) {
                Drawable starDrawable = getStarDrawable(nativeAd.getStarRating().floatValue());
                if (starDrawable != null) {
                    ImageView starRatingView = new ImageView(context.getApplicationContext());
                    starRatingView.setLayoutParams(starRatingContentView.getLayoutParams());
                    starRatingView.setImageDrawable(starDrawable);
                    starRatingContentView.removeAllViews();
                    starRatingContentView.addView(starRatingView);
                    nativeAdView.setStarRatingView(starRatingContentView);
                }
            }

            // 品牌
            TextView advertiser = adContainerView.getAdvertiserView();
            if (advertiser != null && nativeAd.getAdvertiser() != null) {
                advertiser.setText(nativeAd.getAdvertiser());
                nativeAdView.setAdvertiserView(advertiser);
            }
        }
        return nativeAdView;
    }

    /**
     * Maps a rating to the nearest half-star image at or below it, e.g. 4.7 gives 4_5 and 5.0 or
     * more gives 5; ratings under 3.5 yield null and no stars are shown.
     */
    public final Drawable getStarDrawable(float stars) {
        if (stars >= 5) {
            return context.getResources().getDrawable(R.drawable.prilaren_ad_stars_5);
        } else if (stars >= 4.5) {
            return context.getResources().getDrawable(R.drawable.prilaren_ad_stars_4_5);
        } else if (stars >= 4) {
            return context.getResources().getDrawable(R.drawable.prilaren_ad_stars_4);
        } else if (stars >= 3.5) {
            return context.getResources().getDrawable(R.drawable.prilaren_ad_stars_3_5);
        }
        return null;
    }

    /**
     * Returns null for null and the view itself if it is already a MediaView. Otherwise the view
     * must already have a ViewGroup parent: a MediaView is inserted right after it with the same
     * layout params, e.g. original at index 2 puts the media at 3.
     */
    public static MediaView toMediaView(View ad) {
        if (ad == null) return null;
        if (ad instanceof MediaView) return (MediaView) ad;
        Context context = ad.getContext();
        ViewGroup.LayoutParams lp = ad.getLayoutParams();
        MediaView media = new MediaView(context.getApplicationContext());
        ViewGroup viewGroup = (ViewGroup) ad.getParent();
        int index = viewGroup.indexOfChild(ad);
        // The original stays in the hierarchy, only hidden, so sibling indexes and the container's
        // own references to it remain valid.
        ad.setVisibility(View.GONE); // 隐藏而非移除
        viewGroup.addView(media, index + 1, lp);
        return media;
    }

    /**
     * 回调广告播放失败
     */
    public final void reportDisplayFailed(String placement, String message) {
        // The adapter name is read now, before posting, so a later change of currentAd does not
        // alter the report.
        String adapterClassName = getAdapterClassName();
        postOnMain(() -> onAdDisplayFailed(adUnitId, message, placement, null, adapterClassName, null, 0, null, elapsedSince(requestTime)));
    }

    @Override
    public void loadAd(String placement, boolean showAfterReady) {
        super.loadAd(placement, showAfterReady);
        // Resets waterfall state for a fresh request; placement is kept because the loader and
        // event callbacks report it.
        loadReturned = false;
        this.placement = placement;
        frequencyIndex = -1;
        AdLog.debug("Request NextGenNativeAdHelper ，" + placement + ", mAdUnitIds : " + adUnitIds.toString());
        loading = false;
        // loading is cleared here and set again inside loadNextAdUnit for the new request.
        loadNextAdUnit();
    }

    @Override
    public void showAd(ViewGroup adContainer, String placement) {
        // Guards run in order and each stops the show: no loaded ad, no way to render, no
        // container, then the memory limit, which alone is reported as a display failure.
        if (loadedAd == null) {
            onCallbackResult(placement, "Ad Not Ready");
            return;
        }
        if (viewBinder == null && adContainerView == null) {
            onCallbackResult(placement, "ViewBinder not set");
            return;
        }
        if (adContainer == null) {
            onCallbackResult(placement, "Ad Container Not Found");
            return;
        }
        if (OxRemoteConfigHelper.isMemoryLimitReached(adFormat)) {
            AdEventReporter.reportMemoryLimited(adFormat, adUnitId, placement, timestamp);
            reportDisplayFailed(placement, "Memory limit reached");
            return;
        }
        // A null message signals that the show is going ahead.
        onCallbackResult(placement, null);
        // A new view is built only when a different ad has loaded since the last show; the
        // previously shown ad is destroyed, and the showing event is reported once per ad.
        if (currentAd != loadedAd) {
            if (currentAd != null) currentAd.destroy();
            adView = createNativeAdView(context.getApplicationContext(), loadedAd);
            currentAd = loadedAd;
            currentAd.setAdEventCallback(adEventCallback);
            AdEventReporter.reportAdShowing(adFormat, getPlacement(), placement, requestId, creativeId, timestamp, adUnitId);
        }
        if (adView != null) {
            // The same adView may be shown again in another container, so it is detached from any
            // old parent first.
            AppUtils.removeFromParent(adView);
            adContainer.removeAllViews();
            adContainer.addView(adView);
            adView.setVisibility(View.VISIBLE);
            // A shown ad no longer counts as ready; isReady stays false until the next successful
            // load.
            adReady = false;
            super.showAd(adContainer, placement);
        }
    }

    @Override
    public void hide() {
        // Only hides the view and keeps it attached, so a later showAd of the same ad can reuse
        // it.
        if (adView != null && adView.getParent() != null) {
            adView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroy() {
        // Event callbacks are removed before destroying so no reports fire for a released ad;
        // afterwards the object needs a new loadAd.
        if (currentAd != null) {
            currentAd.setAdEventCallback(null);
            currentAd.destroy();
            currentAd = null;
        }
        if (loadedAd != null) {
            loadedAd.setAdEventCallback(null);
            loadedAd.destroy();
            loadedAd = null;
        }
        adView = null;
        adReady = false;
        super.destroy();
    }

    @Override
    public boolean isReady() {
        // Ready needs both a completed, unshown load and a load time that passes the one-hour
        // check.
        return adReady && AppUtils.isWithinHours(1L, loadedAtMillis);
    }

    @Override
    public boolean isReadyToShow() {
        // Returns whether a request is still in flight, not whether an ad can be shown, and resets
        // loadReturned as a side effect.
        loadReturned = false;
        return loading;
    }

    /**
     * Attached to each ad in showAd; every handler takes the adapter name from currentAd, reports
     * the event, and then posts the listener call.
     */
    public final NativeAdEventCallback adEventCallback =
            new NativeAdEventCallback() {

                @Override
                public void onAdClicked() {
                    NativeAdEventCallback.super.onAdClicked();
                    String adapterClassName = getAdapterClassName();
                    AdEventReporter.reportAdAdapterClick(
                            adFormat, adUnitId, placement, null, adapterClassName, null, 0, null, 0, timestamp, timestamp);
                    // 回调在主线程
                    postOnMain(() -> NextGenNativeAd.this.onAdClicked(adUnitId, placement, null, adapterClassName, null, 0, null, 0));
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    NativeAdEventCallback.super.onAdDismissedFullScreenContent();
                    String adapterClassName = getAdapterClassName();
                    // Close duration is measured from hiddenTime, kept by the base class.
                    AdEventReporter.reportAdAdapterClose(adFormat, adUnitId, placement, null, adapterClassName, null, 0, 0, null, 0, elapsedSince(hiddenTime), timestamp, timestamp);
                    postOnMain(() -> onAdClosed(adUnitId, placement, null, adapterClassName, null, 0, 0, null, 0, elapsedSince(hiddenTime)));
                }

                @Override
                public void onAdFailedToShowFullScreenContent(
                        FullScreenContentError fullScreenContentError) {

                    // No reporting or listener call for this event; only the default behaviour
                    // runs.
                    NativeAdEventCallback.super.onAdFailedToShowFullScreenContent(fullScreenContentError);
                }

                @Override
                public void onAdPaid(AdValue value) {
                    NativeAdEventCallback.super.onAdPaid(value);

                    // Falls back to "unknown" rather than null when no ad is shown or response
                    // info is missing, though the library can still return null here.
                    String adapterClassName = "unknown";
                    if (currentAd != null && currentAd.getResponseInfo() != null) {
                        adapterClassName = currentAd.getResponseInfo().getAdapterClassName();
                    }
                    AdEventReporter.reportNextGenImpressionRevenue(adUnitId, adFormat, adapterClassName, value, revenueLayer, timestamp, timestamp);
                }

                @Override
                public void onAdImpression() {
                    NativeAdEventCallback.super.onAdImpression();

                    String adapterClassName = getAdapterClassName();
                    AdEventReporter.reportAdAdapterImpression(
                            adFormat, adUnitId, placement, null, adapterClassName, null, 0, 0, null, 0, timestamp, timestamp);
                    // Impression is what triggers onAdDisplayed, not showAd adding the view to the
                    // container.
                    postOnMain(() -> onAdDisplayed(adUnitId, placement, null, adapterClassName, null, 0, 0, null, 0));
                }


                @Override
                public void onAdShowedFullScreenContent() {
                    // Only the default behaviour runs; native ads report showing through showAd
                    // instead.
                    NativeAdEventCallback.super.onAdShowedFullScreenContent();
                }
            };
}
