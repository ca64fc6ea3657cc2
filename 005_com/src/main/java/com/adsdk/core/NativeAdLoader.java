/*
 * Loads one native ad at a time through the Google Mobile Ads AdLoader, keeps every loaded
 * NativeAd in nativeAds, and keeps the newest one in nativeAd. The ad lifecycle callbacks are
 * turned into record* calls on the base class. showAd builds a NativeAdView from that ad using
 * either a layout binder or a caller-supplied custom view, puts it into the container, and
 * destroys every other buffered ad. The volatile loaded flag ties these steps together: loadAd2
 * clears it before a request, the load callback sets it, and showing, failing or destroying clears
 * it again. isReady reads it together with a time check against timeout.
 */
package com.adsdk.core;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.nativead.OxNativeAdActionView;
import com.adsdk.android.ads.nativead.OxNativeAdBobyView;
import com.adsdk.android.ads.nativead.OxNativeAdInfo;
import com.adsdk.android.ads.nativead.OxNativeAdTitleView;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.union.core.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to load native ads.
 */
public class NativeAdLoader extends AdLoaderBase {

    /**
     * The loaded native ads; all but the shown one are destroyed when an ad is shown.
     */
    public final List nativeAds = new ArrayList<>(2);

    /**
     * The ad view object.
     */
    public NativeAdView adView;

    /**
     * The most recently loaded ad; showAd renders this one, and the click, impression, close and
     * revenue callbacks read its response info when they fire.
     */
    public NativeAd nativeAd;

    /**
     * A flag to inform whether the native ad is ready.
     */
    public volatile boolean loaded;

    public NativeAdLoader(Context context, String debugName, String adUnitId) {
        super(context, debugName, adUnitId);
    }

    /**
     * 绑定广告相关的信息
     * @param nativeAd
     */
    public final void bindAdInfo(NativeAd nativeAd){
        // Always builds a fresh info object, copying only non-empty text fields and a non-null
        // star rating, so a null ad still produces an empty info that replaces the previous one.
        OxNativeAdInfo adInfo = new OxNativeAdInfo();
        if (nativeAd != null){
            if (!TextUtils.isEmpty(nativeAd.getAdvertiser())) adInfo.setAdvertiser(nativeAd.getAdvertiser());
            if (!TextUtils.isEmpty(nativeAd.getBody())) adInfo.setBody(nativeAd.getBody());
            if (!TextUtils.isEmpty(nativeAd.getHeadline())) adInfo.setTitle(nativeAd.getHeadline());
            if (!TextUtils.isEmpty(nativeAd.getCallToAction())) adInfo.setCallToAction(nativeAd.getCallToAction());
            if (nativeAd.getStarRating() != null) adInfo.setStarRating(nativeAd.getStarRating());
        }
        setAdInfo(adInfo);
    }

    /**
     * Uses the inflated binder layout when binder is set and otherwise uses customView, so at
     * least one of them must be non-null; showAd checks this before calling. Each asset view is
     * registered only when the layout provides it.
     */
    public final NativeAdView createNativeAdView(Context context, NativeAd nativeAd) {
        NativeAdView nativeAdView = new NativeAdView(context);
        if (binder != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The inflated layout is attached under the NativeAdView, so the findViewById lookups
            // below search it and find the asset views.
            nativeAdView.addView(inflater.inflate(binder.getLayoutId(), null));

            TextView adTitle = nativeAdView.findViewById(binder.getTitleId());
            if (adTitle != null) {
                adTitle.setText(nativeAd.getHeadline());
                nativeAdView.setHeadlineView(adTitle);
            }
            TextView adBody = nativeAdView.findViewById(binder.getBodyId());
            if (adBody != null) {
                adBody.setText(nativeAd.getBody());
                nativeAdView.setBodyView(adBody);
            }

            TextView adAction = nativeAdView.findViewById(binder.getActionId());
            if (adAction != null) {
                adAction.setText(nativeAd.getCallToAction());
                nativeAdView.setCallToActionView(adAction);
            }

            ImageView iconView = nativeAdView.findViewById(binder.getIconId());
            if (iconView != null) {
                if (nativeAd.getIcon() != null) {
                    iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
                }
                nativeAdView.setIconView(iconView);
            }

            View mediaView = nativeAdView.findViewById(binder.getMediaId());
            MediaView recMediaView = wrapMediaView(mediaView);
            if (recMediaView != null) {
                nativeAdView.setMediaView(recMediaView);
            }

            // The star view is filled and registered only when the ad has a rating and
            // getStarDrawable returns a drawable, so a rating below 3.5 leaves the layout's
            // placeholder untouched.
            ViewGroup starRatingView = nativeAdView.findViewById(binder.getStarRatingViewId());
            if (nativeAd.getStarRating() != null && starRatingView != null) {
                Drawable d = getStarDrawable(nativeAd.getStarRating().floatValue());
                if (d != null) {
                    ImageView iv = new ImageView(this.context.getApplicationContext());
                    iv.setLayoutParams(starRatingView.getLayoutParams());
                    iv.setImageDrawable(d);
                    starRatingView.removeAllViews();
                    starRatingView.addView(iv);
                    nativeAdView.setStarRatingView(starRatingView);
                }
            }

            TextView adAdvertiser = nativeAdView.findViewById(binder.getAdvertiserId());
            if (adAdvertiser != null) {
                if (nativeAd.getAdvertiser() != null) {
                    adAdvertiser.setText(nativeAd.getAdvertiser());
                    nativeAdView.setAdvertiserView(adAdvertiser);
                }
            }
            // setNativeAd comes after every asset view has been registered, so the NativeAdView
            // knows those views when the ad is attached to it.
            nativeAdView.setNativeAd(nativeAd);
        } else {
            // An Android view can have only one parent, so the reused custom view is detached from
            // the container that held it before it is added here.
            ViewParent parent = customView.getParent();
            if (parent instanceof ViewGroup){
                ((ViewGroup) parent).removeView(customView);
            }
            nativeAdView.removeAllViews();
            nativeAdView.addView(customView);
            OxNativeAdTitleView adTitleView = customView.getAdTitleView();
            if (adTitleView != null) {
                nativeAdView.setHeadlineView(adTitleView);
            }
            OxNativeAdBobyView adBodyView = customView.getAdBodyView();
            if (adBodyView != null) {
                nativeAdView.setBodyView(adBodyView);
            }
            OxNativeAdActionView adActionView = customView.getAdActionView();
            if (adActionView != null) {
                nativeAdView.setCallToActionView(adActionView);
            }

            // Here the icon slot is a container rather than an ImageView: its old children are
            // cleared and a new ImageView is added only when the ad has an icon, but the container
            // is registered as the icon view either way.
            ViewGroup iconView = customView.getAdIconView();
            if (iconView != null) {
                iconView.removeAllViews();
                if (nativeAd.getIcon() != null) {
                    ImageView iv = new ImageView(AdSdkConfig.context);
                    iv.setImageDrawable(nativeAd.getIcon().getDrawable());
                    iconView.addView(iv);
                }
                nativeAdView.setIconView(iconView);
            }
            MediaView mediaView = wrapMediaView(customView.getAdPrimaryView());
            if (mediaView != null) {
                nativeAdView.setMediaView(mediaView);
            }

            FrameLayout starRatingView = customView.getStarRatingContentView();
            if (nativeAd.getStarRating() != null && starRatingView != null) {
                Drawable d = getStarDrawable(nativeAd.getStarRating().floatValue());
                if (d != null) {
                    ImageView iv = new ImageView(context.getApplicationContext());
                    iv.setLayoutParams(starRatingView.getLayoutParams());
                    iv.setImageDrawable(d);
                    starRatingView.removeAllViews();
                    starRatingView.addView(iv);
                    nativeAdView.setStarRatingView(starRatingView);
                }
            }
            // As in the binder branch, the advertiser view is registered only when the ad supplies
            // an advertiser name.
            TextView adAdvertiserView = customView.getAdvertiserView();
            if (adAdvertiserView != null){
                if (nativeAd.getAdvertiser() != null) {
                    adAdvertiserView.setText(nativeAd.getAdvertiser());
                    nativeAdView.setAdvertiserView(adAdvertiserView);
                }
            }
            nativeAdView.setNativeAd(nativeAd);
        }
        return nativeAdView;
    }

    /**
     * Maps the rating to the nearest lower half-star image at or above 3.5. For example, 4.7
     * selects the 4.5-star drawable, any value of 5 or more selects the 5-star drawable, and 3.2
     * returns null.
     */
    public final Drawable getStarDrawable(float starRating) {
        if (starRating >= 5f) {
            return this.context.getResources().getDrawable(R.drawable.prilaren_ad_stars_5);
        } else if (starRating >= 4.5f) {
            return this.context.getResources().getDrawable(R.drawable.prilaren_ad_stars_4_5);
        } else if (starRating >= 4f) {
            return this.context.getResources().getDrawable(R.drawable.prilaren_ad_stars_4);
        } else if (starRating >= 3.5f) {
            return this.context.getResources().getDrawable(R.drawable.prilaren_ad_stars_3_5);
        } else {
            return null;
        }
    }

    /**
     * Returns the view itself if it is a MediaView; otherwise hides it and
     * inserts a new MediaView right after it in its parent.
     */
    public static MediaView wrapMediaView(View view) {
        if (view == null) {
            return null;
        } else if (view instanceof MediaView) {
            return (MediaView) view;
        }

        // The replacement takes the original view's layout params and is inserted directly after
        // it. For example, a placeholder at child index 2 becomes GONE and the new MediaView sits
        // at index 3, in the same place in the layout.
        Context context = view.getContext();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        MediaView mediaView = new MediaView(context.getApplicationContext());
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        view.setVisibility(View.GONE);
        parent.addView(mediaView, index + 1, params);
        return mediaView;
    }

    /**
     * Reports through recordShow, using the current ad's mediation adapter name when response info
     * exists. showAd uses it for the memory-limit refusal.
     */
    public final void reportLoadResult(String adSourceId, String errorMessage) {
        ResponseInfo responseInfo = null;
        if (nativeAd != null) {
            responseInfo = nativeAd.getResponseInfo();
        }
        recordShow(name, errorMessage, adSourceId, null,
                responseInfo == null ? null : responseInfo.getMediationAdapterClassName(), null, 0,
                null, computeRetryDelay(startTime));
    }

    @Override
    public void loadAd2(String adSourceId) {
        // A second request while one is in flight is only tracked as a failure, so no new AdLoader
        // request is made.
        if (loadStatus == LoadStatus.RUNNING) {
            AdEventTracker.trackAdFailed(AdFormat.NATIVE, name, adSourceId, "loadStatus is running", 0L);
            return;
        }
        loadStatus = LoadStatus.RUNNING;
        beginLoad(adSourceId);
        // Clearing the flag before the request keeps isReady false until this load's callback
        // succeeds.
        loaded = false;
        AdLoader adLoader = new AdLoader.Builder(AdSdkConfig.context, name).forNativeAd(nativeAd -> {
                    bindAdInfo(nativeAd);
                    loaded = true;
                    this.nativeAd = nativeAd;
                    // Every loaded ad is kept in the list, even after nativeAd moves on to a newer
                    // one, so showAd or destroyAd can destroy it later.
                    nativeAds.add(nativeAd);

                    // The revenue handler reads the nativeAd field when the paid event fires and
                    // reports "unknown" as the origin when there is no current ad or response
                    // info.
                    this.nativeAd.setOnPaidEventListener(adValue -> {
                        String networkAdOrigin = "unknown";
                        if (NativeAdLoader.this.nativeAd != null) {
                            if (NativeAdLoader.this.nativeAd.getResponseInfo() != null) {
                                networkAdOrigin = NativeAdLoader.this.nativeAd.getResponseInfo().getMediationAdapterClassName();
                            }
                        }
                        AdEventTracker.trackAdMobAdRevenue(NativeAdLoader.this.name, AdFormat.NATIVE, networkAdOrigin, adValue, NativeAdLoader.this.adUnitId);
                    });

                    ResponseInfo responseInfo = nativeAd.getResponseInfo();
                    Logger.log("onAdLoaded, ResponseInfo : " + (responseInfo != null ? responseInfo.getResponseExtras() : ""));
                    // Success is recorded only after the ad is bound and stored, so anything
                    // reacting to the record sees loaded set and nativeAd filled.
                    recordLoaded(name, adSourceId, computeRetryDelay(startTime), null,
                            responseInfo == null ? null : responseInfo.getMediationAdapterClassName(), null,
                            0, 0L,
                            null, 0.0);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        Logger.log(loadAdError);
                        loaded = false;
                        // The error code and message are joined with no separator; code 3 with
                        // message "No fill" is recorded as "3No fill".
                        recordFailed(name, loadAdError.getCode() + loadAdError.getMessage(), adSourceId, computeRetryDelay(startTime));
                    }

                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        ResponseInfo responseInfo = nativeAd == null ? null : nativeAd.getResponseInfo();
                        recordClick(name, adSourceId, null, responseInfo == null ? null : responseInfo.getMediationAdapterClassName(),
                                null, 0,
                                null, 0.0);
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        ResponseInfo responseInfo = nativeAd == null ? null : nativeAd.getResponseInfo();
                        recordImpression(name, adSourceId, null, responseInfo == null ? null : responseInfo.getMediationAdapterClassName(),
                                null, 0, 0L, null, 0.0);
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        ResponseInfo responseInfo = nativeAd == null ? null : nativeAd.getResponseInfo();
                        // Unlike the other callbacks, the close record passes a value computed
                        // from retryInterval instead of startTime.
                        recordClose(name, adSourceId, null, responseInfo == null ? null : responseInfo.getMediationAdapterClassName(), null, 0, 0L, null, 0.0, computeRetryDelay(retryInterval));
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Opening the ad resets the base-class state through resetState rather
                        // than recording an event.
                        resetState();
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();
        adLoader.loadAd(buildAdRequest(name));
    }

    /**
     * Shows the loaded native ad inside the given container.
     */
    @Override
    public void showAd(ViewGroup container, String adSourceId){
        // The checks run in order: no ad, then no binder or custom view, then no container, then
        // the memory limit. Each one reports its own reason and returns before any view is
        // created.
        if (nativeAd == null){
            reportShow(adSourceId, "Ad Not Ready");
            return;
        }
        if (binder == null && customView == null){
            reportShow(adSourceId, "ViewBinder not set");
            return;
        }

        if (container == null) {
            reportShow(adSourceId, "Ad Container Not Found");
            return;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached(AdFormat.NATIVE)) {
            AdEventTracker.trackMemoryLimited(AdFormat.NATIVE, name, adSourceId);
            reportLoadResult(adSourceId, "Memory limit reached");
            return;
        }
        // A null error message reports the show as successful before the view is built.
        reportShow(adSourceId, (String) null);
        Context context = this.context.getApplicationContext();
        adView = createNativeAdView(context, this.nativeAd);
        container.removeAllViews();
        container.addView(adView);
        adView.setVisibility(View.VISIBLE);
        // The shown ad no longer counts as ready, so isReady stays false until another load
        // succeeds.
        loaded = false;
        super.showAd(container, adSourceId);
        // Only the displayed ad survives. For example, with [A, B] in the list and nativeAd equal
        // to B, A is destroyed and removed, leaving [B].
        for (Iterator iter = this.nativeAds.iterator(); iter.hasNext(); ) {
            NativeAd ad = (NativeAd) iter.next();
            if (ad != this.nativeAd) {
                ad.destroy();
                iter.remove();
            }
        }
    }

    @Override
    public void hide() {
        // Hiding only makes an attached view GONE; the view stays in its container and the ad is
        // not destroyed, so it can be made visible again.
        if (adView != null && adView.getParent() != null) {
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * Destroy the loaded native ads.
     */
    @Override
    public void destroyAd() {
        // Every buffered ad is destroyed, including the one on screen, and then the list, the
        // current ad, the view and the ready flag are all cleared before the base class runs its
        // own cleanup.
        for (Iterator iter = this.nativeAds.iterator(); iter.hasNext(); ) {
            NativeAd ad = (NativeAd) iter.next();
            ad.destroy();
        }
        this.nativeAds.clear();
        if (this.nativeAd != null) {
            this.nativeAd = null;
        }
        adView = null;
        loaded = false;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // A successful load is not enough: the value computed from lastAttempt must also stay
        // below timeout.
        return loaded && computeRetryDelay(lastAttempt) < timeout;
    }
}
