/*
 * Loads AdMob native ads by trying a waterfall of ad unit ids in turn, then renders the loaded ad
 * into a host container. loadAdInternal resets the layer index, and loadNextAd requests the id at
 * the next index. adListener reports each failure and moves on to the following id until the list
 * runs out. The forNativeAd callback stores the ad, builds its view with createNativeAdView and
 * registers paidEventListener. Each network callback reads the mediation adapter from nativeAd,
 * tracks an adapter-level event and forwards the event to mInternalAdListener from the parent
 * class; showAd, hidAd and destroyAd then attach, hide and release nativeAdView.
 */
package com.adsdk.android.ads.nativead;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.adsdk.admob.AdRestrictManager;
import com.adsdk.admob.AdLogger;
import com.adsdk.android.ads.events.AdEventUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdmobNativeAdHelper extends OxNativeAdHelper {
    /**
     * Set by the forNativeAd callback on each successful load and nulled by destroyAd; isReady
     * looks only at this field.
     */
    public NativeAd nativeAd;
    /**
     * Built from nativeAd when the ad loads; it is null when no ViewBinder was set, and showAd
     * then reports Ad Not Ready.
     */
    public NativeAdView nativeAdView;
    /**
     * Reports paid impression revenue, which the other callbacks pass as 0. mShowPlacement comes
     * from the last showAd call, and mTag is the request tag set in loadAdInternal.
     */
    public final OnPaidEventListener paidEventListener = adValue -> {
        // Stays the adapter name when there is no ad or no response info.
        String mediaAdapterClassName = "unknown";
        if (nativeAd != null && nativeAd.getResponseInfo() != null) {
            mediaAdapterClassName = nativeAd.getResponseInfo().getMediationAdapterClassName();
        }
        AdEventUtil.logAdmobImpressionRevenue(adUnitId, "native", mediaAdapterClassName, adValue, mShowPlacement, mTag, mTag);
    };

    public AdmobNativeAdHelper(Activity activity, String placement) {
        super(activity, placement);
    }

    /**
     * One listener is shared by every AdLoader built in loadNextAd, so its callbacks use whatever
     * adUnitId the latest layer set.
     */
    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdImpression() {
            super.onAdImpression();
            ResponseInfo responseInfo = null;
            if(nativeAd != null) {
                responseInfo = nativeAd.getResponseInfo();
            }

            // The adapter name is null without an ad or response info; the creative, precision and
            // revenue slots are passed as null or 0.
            String mediationAdapterClassName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            AdEventUtil.trackAdAdapterImpressionEvent(
                    "native",
                    adUnitId,
                    placement,
                    null,
                    mediationAdapterClassName,
                    null,
                    0,
                    0L,
                    null,
                    0D,
                    mTag,
                    mTag
            );

            // Forwarding to onAdDisplayed lets the parent record mShowingTimestamp, which
            // onAdClosed later turns into the shown duration.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdDisplayed(
                        adUnitId,
                        placement,
                        null,
                        mediationAdapterClassName,
                        null,
                        0,
                        0L,
                        null,
                        0D
                );
            }
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            ResponseInfo responseInfo = null;
            if(nativeAd != null) {
                responseInfo = nativeAd.getResponseInfo();
            }
            String mediationAdapterClassName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            AdEventUtil.trackAdAdapterClickEvent(
                    "native",
                    adUnitId,
                    placement,
                    null,
                    mediationAdapterClassName,
                    null,
                    0,
                    null,
                    0D,
                    mTag,
                    mTag
            );

            // Forwarded so the parent tracks the SDK-level click and notifies the public listener.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClicked(
                        adUnitId,
                        placement,
                        null,
                        mediationAdapterClassName,
                        null,
                        0,
                        null,
                        0D
                );
            }
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ResponseInfo responseInfo = null;
            if(nativeAd != null) {
                responseInfo = nativeAd.getResponseInfo();
            }
            String mediationAdapterClassName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
            // The duration is measured from mShowingTimestamp, which the parent set when this ad's
            // impression reached onAdDisplayed.
            AdEventUtil.trackAdAdapterCloseEvent(
                    "native",
                    adUnitId,
                    placement,
                    null,
                    mediationAdapterClassName,
                    null,
                    0,
                    0L,
                    null,
                    0D,
                    getDuration(mShowingTimestamp),
                    mTag,
                    mTag
            );

            if (mInternalAdListener != null) {
                mInternalAdListener.onAdClosed(
                        adUnitId,
                        placement,
                        null,
                        mediationAdapterClassName,
                        null,
                        0,
                        0L,
                        null,
                        0D,
                        getDuration(mShowingTimestamp)
                );
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            // Only forwarded; no adapter event is tracked for opens.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdOpened();
            }
        }

        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // mRequestTimestamp is set once per loadAdInternal call, so a later layer reports the
            // total time since the whole waterfall began.
            AdEventUtil.trackAdAdapterLoadFailedEvent(
                    "native",
                    adUnitId,
                    placement,
                    loadAdError.getMessage(),
                    getDuration(mRequestTimestamp),
                    mTag
            );
            // The parent may post a delayed full reload from here through reloadOnLoadFailed,
            // separately from the next-layer request below.
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdLoadFailed(
                        adUnitId,
                        loadAdError.getCode() + "",
                        loadAdError.getMessage(),
                        placement,
                        getDuration(mRequestTimestamp)
                );
            }
            // Fall through to the next ad unit id in the waterfall
            if (layers < mAdUnitIds.size() - 1) {
                // Example with ids [A, B, C]: A fails at layer 0, so B is requested. B fails at
                // layer 1, so C is requested. C fails at layer 2, and since 2 < 2 is false the
                // waterfall stops.
                loadNextAd();
            }
        }
    };

    /**
     * Advances one layer and requests that id. An empty mAdUnitIds requests nothing.
     */
    public final void loadNextAd() {

        // Guards the mAdUnitIds.get call below against an empty list.
        if (mAdUnitIds.isEmpty()) {
            return;
        }
        // layers is -1 after loadAdInternal, so the first call requests index 0.
        layers++;
        // True only while the last id is being requested, for example layer 2 of three ids.
        isAllFailed = !mAdUnitIds.isEmpty() && layers == mAdUnitIds.size() - 1;
        // Set before the request so callbacks, logs and paidEventListener report this layer's id.
        adUnitId = mAdUnitIds.get(layers);
        AdLogger.logMessage( "Request AdmobNativeAdHelper frequency " + layers + ", id = " + adUnitId);
        AdLoader adLoader = new AdLoader.Builder(mActivity.getApplicationContext(), adUnitId)
                .forNativeAd(nativeAd -> {
                    // The lambda parameter shadows the field, so this.nativeAd is needed to store
                    // the ad.
                    this.nativeAd = nativeAd;
                    // Uses the application context and gives null when no ViewBinder is set.
                    nativeAdView = createNativeAdView(mActivity.getApplicationContext(), nativeAd);
                    // Registered on each newly loaded ad.
                    this.nativeAd.setOnPaidEventListener(paidEventListener);
                    ResponseInfo responseInfo = nativeAd.getResponseInfo();
                    String mediationAdapterClassName = responseInfo != null ? responseInfo.getMediationAdapterClassName() : null;
                    AdEventUtil.trackAdAdapterLoadedEvent(
                            "native",
                            adUnitId,
                            placement,
                            getDuration(mRequestTimestamp),
                            null,
                            mediationAdapterClassName,
                            null,
                            0,
                            0L,
                            null,
                            0D,
                            mTag
                    );

                    // Success reaches the parent, which stores the network and creative info and
                    // notifies the public listener.
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdLoaded(
                                adUnitId,
                                placement,
                                getDuration(mRequestTimestamp),
                                null,
                                mediationAdapterClassName,
                                null,
                                    0,
                                0L,
                                null,
                                0D
                        );
                    }
                })
                .withAdListener(adListener)
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();

        AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
        // A request event is tracked once per layer, just before the load starts.
        trackAdAdapterRequest("native");
        adLoader.loadAd(adRequest);
    }

    /**
     * The layout is inflated with no parent and then added to a NativeAdView by hand, which is why
     * the lint check is suppressed.
     */
    @SuppressLint("InflateParams")
    public final NativeAdView createNativeAdView(Context context, NativeAd nativeAd) {
        // Without a binder no view is built, but the ad still counts as ready.
        if (mViewBinder == null) {
            return null;
        }
        View adLayout = ((LayoutInflater) context
                .getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE
                )
        ).inflate(mViewBinder.getLayoutId(), null);

        // The inflated layout becomes the child of a new NativeAdView; asset views are then looked
        // up inside it by the binder's ids.
        NativeAdView adView = new NativeAdView(context);
        adView.addView(adLayout);

        // Set other ad assets.
        TextView titleView = adView.findViewById(mViewBinder.getTitleId());
        // Each asset is filled and registered only when the layout holds its id; views that are
        // not found are skipped.
        if (titleView != null) {
            titleView.setText(nativeAd.getHeadline());
            adView.setHeadlineView(titleView);
        }
        TextView bodyView = adView.findViewById(mViewBinder.getBodyId());
        if (bodyView != null) {
            bodyView.setText(nativeAd.getBody());
            adView.setBodyView(bodyView);
        }
        TextView ctaView = adView.findViewById(mViewBinder.getActionId());
        if (ctaView != null) {
            ctaView.setText(nativeAd.getCallToAction());
            adView.setCallToActionView(ctaView);
        }
        ImageView iconView =  adView.findViewById(mViewBinder.getIconId());
        if (iconView != null) {
            // The icon view is registered even when the ad has no icon image.
            if (nativeAd.getIcon() != null) {
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            }
            adView.setIconView(iconView);
        }
        // The binder's media id may point to a MediaView or to any placeholder view, which
        // wrapWithMediaView replaces.
        MediaView mediaView = wrapWithMediaView(adView.findViewById(mViewBinder.getMediaId()));
        if (mediaView != null) {
            adView.setMediaView(mediaView);
        }

        // Called last, once every asset view that was found has been registered on adView.
        adView.setNativeAd(nativeAd);
        return adView;
    }

    // Places a MediaView right after the given placeholder view and hides the placeholder
    public static MediaView wrapWithMediaView(View icon) {
        // Returns null for a null placeholder, and returns the view itself when it is already a
        // MediaView, so no extra view is added.
        if (icon == null) return null;
        if (icon instanceof MediaView) return (MediaView) icon;

        Context context = icon.getContext();
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        // The MediaView takes the placeholder's layout params, so the parent sizes it the same
        // way.
        MediaView mediaView = new MediaView(context.getApplicationContext());

        // The placeholder must already sit in a ViewGroup; in createNativeAdView its parent is the
        // inflated layout or adView itself.
        ViewGroup parent = (ViewGroup) icon.getParent();
        int index = parent.indexOfChild(icon);
        // INVISIBLE rather than GONE keeps the placeholder's space in the layout.
        icon.setVisibility(View.INVISIBLE);
        // Inserting at index + 1 puts the MediaView right after the placeholder; for example, a
        // placeholder at 2 gives a MediaView at 3.
        parent.addView(mediaView, index + 1, params);

        return mediaView;
    }

    @Override
    public void loadAdInternal(String placementName, boolean reLoading) {
        // The parent call runs first so that mRequestTimestamp, mTag and the request event are set
        // before any layer is requested.
        super.loadAdInternal(placementName, reLoading);
        placement = placementName;
        // Set to -1 so that loadNextAd's pre-increment starts at index 0.
        layers = -1;
        AdLogger.logMessage("Request AdmobNativeAdHelper \uff0c" + placementName + ", mAdUnitIds : " + mAdUnitIds.toString());
        loadNextAd();
    }

    @Override
    public void showAd(ViewGroup container) {
        showAd(container, null);
    }

    @Override
    public void showAd(ViewGroup container, String placement) {
        // Checks run in order: show restriction, then view readiness, then the container. Each
        // failure is reported through show tracking and returns.
        if (AdRestrictManager.getInstance().isShowRestricted("native")) {
            AdLogger.logMessage("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }
        if (nativeAdView == null) {
            clientInvokingShowAd(placement, "Ad Not Ready");
            return;
        }
        if (container == null) {
            clientInvokingShowAd(placement, "Ad Container Not Found");
            return;
        }
        // A null reason records a show attempt that goes ahead.
        clientInvokingShowAd(placement, null);
        // A view that is already attached is only made visible again after hidAd; super.showAd is
        // skipped, so no new showing event is tracked.
        if (nativeAdView.getParent() != null) {
            if (nativeAdView.getVisibility() == View.GONE) {
                nativeAdView.setVisibility(View.VISIBLE);
            }
        } else {
            // The container is cleared so that the ad view is its only child.
            container.removeAllViews();
            container.addView(nativeAdView);
            nativeAdView.setVisibility(View.VISIBLE);
            // Records mShowPlacement for paidEventListener and tracks the showing event.
            super.showAd(container, placement);
        }
    }

    @Override
    public void hidAd() {
        // Using GONE instead of removing the view keeps it attached, so the next showAd only
        // restores visibility.
        if (nativeAdView != null && nativeAdView.getParent() != null) {
            nativeAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroyAd() {
        // After this, isReady is false and showAd reports Ad Not Ready until a new load completes.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        nativeAdView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        // True as soon as the forNativeAd callback runs, whether or not a view could be built.
        return nativeAd != null;
    }

}
