/*
 * Loads native ads through an AppLovin MAX loader and renders them into a host container. loadAd
 * builds a fresh loader for each request, replays stored extra parameters, and routes the loader's
 * callbacks into the base class's onLoaded, onLoadFailed and onClicked. showAd renders in one of
 * two ways: with a viewBinder it inflates a MaxNativeAdView template, and otherwise it fills the
 * prebuilt adContainer field view by view through bindNativeAdViews. loadedAds keeps every
 * delivered ad so that showAd can destroy all but the shown one and destroyAd can destroy them
 * all. adLoaded gates isReady and is cleared once an ad is shown.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.nativead.OxAdIconView;
import com.adsdk.android.ads.nativead.OxNativeAdInfo;
import com.adsdk.android.ads.nativead.OxNativeAdPrimaryView;
import com.adsdk.android.ads.util.OxRemoteConfigHelper;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdListener;
import com.applovin.mediation.nativeAds.MaxNativeAdLoader;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NativeAdWrapper extends NativeAdAdapter {
    public MaxNativeAdLoader nativeAdLoader;
    public MaxAd ad;
    public MaxNativeAdView adView;
    /**
     * Every ad delivered to onNativeAdLoaded is appended; entries leave only through the destroy
     * loops in showAd and destroyAd.
     */
    public final List<MaxAd> loadedAds = new ArrayList<>( 2 );
    /**
     * Written from the MAX listener callbacks and read by isReady; volatile makes each write
     * visible to other threads.
     */
    public volatile boolean adLoaded;
    /**
     * Slots of the prebuilt container that bindNativeAdViews found filled, passed on to the loader
     * when showing.
     */
    public final List<View> clickableViews = new ArrayList<>();

    public NativeAdWrapper(Context context, String str, String str2) {
        super( context, str, str2 );
    }

    @Override
    public void loadAd(String customData) {
        // A request made while one is still RUNNING is tracked as a failure with load time 0, and
        // no second loader is created.
        if (state == AdState.RUNNING) {
            AdEventTracker.trackAdFailed( AdFormat.NATIVE, adUnitId, customData, "loadStatus is running", 0 );
            return;
        }

        state = AdState.RUNNING;
        startLoad(customData);
        adLoaded = false;
        nativeAdLoader = new MaxNativeAdLoader( adUnitId );
        // Parameters given through setExtraParameter before this loader existed are applied here,
        // before loading starts.
        applyExtraParameters( nativeAdLoader );

        nativeAdLoader.setNativeAdListener( new MaxNativeAdListener() {
            @Override
            public void onNativeAdLoaded(MaxNativeAdView maxNativeAdView, MaxAd maxAd) {
                super.onNativeAdLoaded( maxNativeAdView, maxAd );
                bindNativeAdInfo(maxAd);
                adLoaded = true;
                ad = maxAd;
                loadedAds.add(ad);

                // When the ad has no waterfall, the name is null and the response count and
                // latency are -1.
                MaxAdWaterfallInfo waterfall = ad.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int latencyNums = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                long latency = waterfall != null ? waterfall.getLatencyMillis() : -1;

                onLoaded( adUnitId, customData, elapsedSince(loadStartTime), null,
                        maxAd.getNetworkName(), waterfallName,
                        latencyNums, latency, maxAd.getCreativeId(),
                        maxAd.getRevenue());
            }

            @Override
            public void onNativeAdLoadFailed(String adUnitId, MaxError error) {
                super.onNativeAdLoadFailed( adUnitId, error );
                Logger.logMaxLoadFailure( error );
                adLoaded = false;
                // The error text is the code followed directly by the message; for example code
                // 204 with message "No Fill" becomes "204No Fill".
                onLoadFailed( adUnitId, error.getCode() + error.getMessage(), customData, elapsedSince(loadStartTime));
            }

            @Override
            public void onNativeAdClicked(MaxAd maxAd) {
                super.onNativeAdClicked( maxAd );
                MaxAdWaterfallInfo waterfall = maxAd.getWaterfall();
                String waterfallName = waterfall != null ? waterfall.getName() : null;
                int latencyNums = waterfall != null ? waterfall.getNetworkResponses().size() : -1;
                onClicked( adUnitId, customData, null,
                        maxAd.getNetworkName(),
                        waterfallName, latencyNums,
                        maxAd.getCreativeId(), maxAd.getRevenue());
            }
        } );

        // Revenue events are reported with whatever adInfo holds when the event fires.
        nativeAdLoader.setRevenueListener( ad -> AdEventTracker.trackMaxAdRevenue( ad, adInfo ) );
        // A null or empty customData leaves the loader without a placement.
        if (!TextUtils.isEmpty(customData))
            nativeAdLoader.setPlacement(customData);
        nativeAdLoader.loadAd();
    }

    @Override
    public void destroyAd() {
        if (nativeAdLoader != null) {
            for (MaxAd ad : loadedAds) {
                nativeAdLoader.destroy( ad );
            }
        }
        loadedAds.clear();
        nativeAdLoader = null;
        ad = null;
        adView = null;
        adLoaded = false;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // Ready means an ad has loaded and not yet been shown, and less than cacheExpiryMillis has
        // passed since lastAttemptTime; for example, with an expiry of 3,600,000 ms, an attempt 61
        // minutes old is not ready.
        return adLoaded && elapsedSince(lastAttemptTime) < cacheExpiryMillis;
    }

    @Override
    public void showAd(ViewGroup adContainer, String customData) {
        // The checks run in order (loaded ad, a rendering path, a host container, memory limit),
        // and the first one that fails reports and returns; only the memory-limit case goes
        // through reportShowFailure.
        if (ad == null || nativeAdLoader == null) {
            clearFailureTimer(customData, "Ad Not Ready");
            return;
        }
        // this.adContainer is the prebuilt ad layout held by the base class, and the parameter
        // adContainer is the host it is placed into.
        if (viewBinder == null && this.adContainer == null) {
            clearFailureTimer(customData, "ViewBinder not set");
            return;
        }

        if (adContainer == null) {
            clearFailureTimer(customData, "Ad Container Not Found");
            return;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached(AdFormat.NATIVE)) {
            AdEventTracker.trackMemoryLimited( AdFormat.NATIVE, adUnitId, customData );
            reportShowFailure(customData, "Memory limit reached");
            return;
        }
        // A null error reports success before any rendering starts.
        clearFailureTimer(customData, (String) null);
        // When both are set, the viewBinder template takes priority over the prebuilt layout.
        if (viewBinder != null) {
            adView = buildAdView();
            adView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            adContainer.removeAllViews();
            nativeAdLoader.render(adView, ad);
            adContainer.addView(adView);
            adView.setVisibility(View.VISIBLE);
            // Clearing the flag makes isReady false until the next load, while ad stays referenced
            // for clicks and revenue.
            adLoaded = false;
        } else if (this.adContainer != null) {
            bindNativeAdViews();
            nativeAdLoader.a(clickableViews, this.adContainer, ad);
            nativeAdLoader.b(ad);
            // An Android View can have only one parent, and addView throws IllegalStateException
            // if the layout is still attached elsewhere, so it is detached first.
            ViewParent parent = this.adContainer.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(this.adContainer);
            }
            adContainer.removeAllViews();
            adContainer.addView(this.adContainer);
            adLoaded = false;
        }
        super.showAd(adContainer, customData);

        // Every loaded ad except the one just shown is destroyed; iterator.remove lets the list
        // shrink during the loop without a ConcurrentModificationException.
        for (Iterator<MaxAd> iterator = loadedAds.iterator(); iterator.hasNext(); ) {
            MaxAd ad = iterator.next();
            if (ad != this.ad) {
                nativeAdLoader.destroy(ad);
                iterator.remove();
            }
        }
    }

    @Override
    public void hide() {
        // Only the template-rendered view is hidden; after destroyAd, or on the prebuilt-layout
        // path, adView is null and nothing changes.
        if (adView != null) {
            adView.setVisibility( View.GONE );
        }
    }

    @Override
    public void setExtraParameter(String key, String value) {
        // The value goes to the current loader at once and is also stored, so that
        // applyExtraParameters passes it to later loaders.
        if (nativeAdLoader != null) {
            nativeAdLoader.setExtraParameter( key, value );
        }
        extraParameters.put( key, value );
    }

    public void applyExtraParameters(final MaxNativeAdLoader adLoader) {
        if (extraParameters.isEmpty()) return;

        for (Map.Entry<String, String> entry : extraParameters.entrySet()) {
            adLoader.setExtraParameter( entry.getKey(), entry.getValue() );
        }
    }

    /**
     * Copies only non-empty text fields and a non-null star rating; when the ad has no native
     * content, an empty info object still replaces the previous one.
     */
    public final void bindNativeAdInfo(MaxAd ad) {
        OxNativeAdInfo adInfo = new OxNativeAdInfo();
        MaxNativeAd nativeAd = ad.getNativeAd();
        if (nativeAd == null) {
            setAdInfo( adInfo );
            return;
        }

        if (!TextUtils.isEmpty( nativeAd.getAdvertiser() )) {
            adInfo.setAdvertiser( nativeAd.getAdvertiser() );
        }
        if (!TextUtils.isEmpty( nativeAd.getBody() )) {
            adInfo.setBody( nativeAd.getBody() );
        }
        if (!TextUtils.isEmpty( nativeAd.getTitle() )) {
            adInfo.setTitle( nativeAd.getTitle() );
        }

        if (!TextUtils.isEmpty( nativeAd.getCallToAction() )) {
            adInfo.setCallToAction( nativeAd.getCallToAction() );
        }
        if (nativeAd.getStarRating() != null) {
            adInfo.setStarRating( nativeAd.getStarRating() );
        }
        setAdInfo( adInfo );
    }

    /**
     * Maps each configured resource ID onto the MAX binder; viewBinder must be non-null, which
     * showAd checks before calling this.
     */
    public final MaxNativeAdView buildAdView() {
        //Create View Binder with the configured IDs
        MaxNativeAdViewBinder binder = new MaxNativeAdViewBinder.Builder(viewBinder.getLayoutId())
                .setTitleTextViewId(viewBinder.getTitleId())
                .setBodyTextViewId(viewBinder.getBodyId())
                .setIconImageViewId(viewBinder.getIconId())
                .setMediaContentViewGroupId(viewBinder.getMediaId())
                .setCallToActionButtonId(viewBinder.getActionId())
                .setAdvertiserTextViewId(viewBinder.getAdvertiserId())
                .setOptionsContentViewGroupId(viewBinder.getOptionViewId())
                .setStarRatingContentViewGroupId(viewBinder.getStarRatingViewId())
                .build();
        return new MaxNativeAdView(binder, context);
    }

    /**
     * Each asset is wired only when both the asset and its slot in the prebuilt layout exist; the
     * slot is then tagged with a fixed integer and added to clickableViews.
     */
    public final void bindNativeAdViews() {
        if (ad == null) return;

        MaxNativeAd nativeAd = ad.getNativeAd();
        if (nativeAd == null) return;

        View mediaView = nativeAd.getMediaView();
        OxNativeAdPrimaryView adPrimaryView = adContainer.getAdPrimaryView();
        if (mediaView != null && adPrimaryView != null) {
            // A media view that already has a parent is left where it is, but the primary slot is
            // still tagged and registered.
            if (mediaView.getParent() == null) {
                ((ViewGroup) adPrimaryView).addView(mediaView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            adPrimaryView.setTag(2);
            clickableViews.add(adPrimaryView);
        }

        MaxNativeAd.MaxNativeAdImage icon = nativeAd.getIcon();
        OxAdIconView adIconView = adContainer.getAdIconView();
        if (icon != null && adIconView != null) {
            // A new ImageView is created when MAX supplies none; the image then comes from the URI
            // if there is one, and otherwise from the drawable.
            ImageView maxIconView = (ImageView) nativeAd.getIconView();
            if (null == maxIconView) {
                maxIconView = new ImageView( AdSdkConfig.context );
            }
            AppLovinSdk sdk = AppLovinSdk.getInstance( AdSdkConfig.context );
            if (null != icon.getUri()) {
                AppLovinSdkUtils.setImageUrl( icon.getUri().toString(), maxIconView, sdk );
            } else if (icon.getDrawable() != null) {
                maxIconView.setImageDrawable( icon.getDrawable() );
            }
            // Detached from any earlier parent so that the single-parent rule allows the addView
            // below.
            ViewParent iconParent = maxIconView.getParent();
            if (iconParent instanceof ViewGroup) {
                ((ViewGroup) iconParent).removeView(maxIconView);
            }
            ((ViewGroup)adIconView).removeAllViews();
            ((ViewGroup)adIconView).addView(maxIconView);

            adIconView.setTag(3);
            clickableViews.add(adIconView);
        }

        View optionsView = nativeAd.getOptionsView();
        ViewGroup optionsContentView = adContainer.getOptionsContentView();
        if (optionsView != null && optionsContentView != null) {
            if (optionsView.getParent() == null) {
                optionsContentView.addView(optionsView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            clickableViews.add(optionsContentView);
        }

        String body = nativeAd.getBody();
        View adBodyView = adContainer.getAdBodyView();
        if (!TextUtils.isEmpty(body) && adBodyView != null) {
            adBodyView.setTag(4);
            clickableViews.add(adBodyView);
        }
        String title = nativeAd.getTitle();
        View adTitleView = adContainer.getAdTitleView();
        if (!TextUtils.isEmpty(title) && adTitleView != null) {
            adTitleView.setTag(1);
            clickableViews.add(adTitleView);
        }
        String cta = nativeAd.getCallToAction();
        View adActionView = adContainer.getAdActionView();
        if (!TextUtils.isEmpty(cta) && adActionView != null) {
            adActionView.setTag(5);
            clickableViews.add(adActionView);
        }

        Double starRating = nativeAd.getStarRating();
        FrameLayout starRatingContentView = adContainer.getStarRatingContentView();
        // A rating of zero or less, or a missing rating, leaves the star slot unregistered.
        if (starRating != null && starRating > 0 && starRatingContentView != null) {
            clickableViews.add(starRatingContentView);
        }

        String advertiser = nativeAd.getAdvertiser();
        View adAdvertiserView = adContainer.getAdvertiserView();
        if (!TextUtils.isEmpty(advertiser) && adAdvertiserView != null) {
            adAdvertiserView.setTag(8);
            clickableViews.add(adAdvertiserView);
        }
    }

    /**
     * Without a loaded ad, the network, waterfall name and creative are null and the response
     * count is -1; otherwise they come from the ad and its waterfall.
     */
    public final void reportShowFailure(String customData, String error) {
        if (ad == null) {
            onDisplayFailed(adUnitId, error, customData, null,
                    null, null, -1,
                    null, elapsedSince(loadStartTime));
        } else {
            MaxAdWaterfallInfo waterfall = ad.getWaterfall();
            String waterfallName = waterfall != null ? waterfall.getName() : null;
            int latencyNums = waterfall != null ? waterfall.getNetworkResponses().size() : -1;

            onDisplayFailed(adUnitId, error, customData, null,
                    ad.getNetworkName(), waterfallName,
                    latencyNums, ad.getCreativeId(), elapsedSince(loadStartTime));
        }
    }
}
