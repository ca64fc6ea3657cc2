/*
 * Loads a native ad through the Google Mobile Ads SDK by trying a waterfall of ad unit ids in
 * turn. It then builds a NativeAdView from the layout described by the base class's view binder
 * and places it in a caller's container. loadAdInternal resets the layer index and starts
 * requestNextAd. Each failure reported to adListener requests the next id until the last one, and
 * a success stores nativeAd together with its prepared view. SDK callbacks are logged through
 * AdEventUtil and forwarded to the base class's mInternalAdListener, which updates status and
 * notifies the app.
 */
package com.adsdk.android.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adsdk.core.AdLog;
import com.adsdk.core.AdRestrictManager;
import com.adsdk.android.ads.events.AdEventUtil;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

public class AdmobNativeAdHelper extends OxNativeAdHelper {

    /**
     * Built in the load callback from nativeAd. It is null until a load succeeds, after destroyAd,
     * or when no view binder was set. In that last case showAd reports the ad as not ready even
     * though isReady returns true.
     */
    public NativeAdView nativeAdView;
    /**
     * The latest loaded ad. Its presence alone makes isReady true, and its response info names the
     * mediation adapter for the click, impression, close and revenue events.
     */
    public NativeAd nativeAd;

    public AdmobNativeAdHelper(Activity activity, String adUnitId) {
        super(activity, adUnitId);
    }

    // Requests the next ad unit id in the waterfall
    private void requestNextAd() {

        // layers starts at -1 from loadAdInternal, so the first call requests index 0. isAllFailed
        // becomes true only on the last index: with three ids it is true only when layers reaches
        // 2.
        layers++;
        isAllFailed = !mAdUnitIds.isEmpty() && (layers == mAdUnitIds.size() - 1);
        adUnitId = mAdUnitIds.get(layers);

        AdLog.logDebug("Request AdmobNativeAdHelper frequency " + layers + ", id = " + adUnitId);

        // Each layer builds a fresh AdLoader. The loaded-ad callback and adListener both read the
        // shared adUnitId, which now names this layer.
        AdLoader.Builder builder = new AdLoader.Builder(mActivity.getApplicationContext(), adUnitId);
        builder.forNativeAd(nativeAd -> {
                    this.nativeAd = nativeAd;
                    // The view is built before any listener hears of the load, so a show triggered
                    // from onAdLoaded finds it ready.
                    nativeAdView = createNativeAdView(mActivity.getApplicationContext(), nativeAd);
                    // Attached here because the paid event belongs to the loaded ad object, which
                    // does not exist at request time.
                    this.nativeAd.setOnPaidEventListener(paidEventListener);
                    ResponseInfo responseInfo = nativeAd.getResponseInfo();
                    String mediationAdapterClassName = null;
                    if (responseInfo != null) {
                        mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
                    }
                    // The duration is measured from mRequestTimestamp, which loadAdInternal sets
                    // once. For a later layer it therefore also covers all earlier failed layers.
                    AdEventUtil.trackAdAdapterLoadedEvent("native", adUnitId, placement, getDuration(mRequestTimestamp), null, mediationAdapterClassName, null, 0, 0, null, 0, mTag);
                    if (mInternalAdListener != null) {
                        mInternalAdListener.onAdLoaded(adUnitId, placement, getDuration(mRequestTimestamp), null, mediationAdapterClassName, null, 0, 0, null, 0);
                    }
                })
                .withAdListener(adListener)
                .withNativeAdOptions(new NativeAdOptions.Builder().build());
        AdLoader adLoader = builder.build();
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        trackAdAdapterRequest("native");
        adLoader.loadAd(requestBuilder.build());
    }

    public final NativeAdView createNativeAdView(Context context, NativeAd nativeAd) {
        // Without a binder there is no layout to fill, so the ad still loads but no view exists.
        if (mViewBinder == null) return null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent root, then added as the only child of a new NativeAdView, so the
        // findViewById calls below search this layout.
        View nativeLayout = inflater.inflate(mViewBinder.getLayoutId(), null);
        NativeAdView nativeAdView = new NativeAdView(context);
        nativeAdView.addView(nativeLayout);
        // Each asset is optional: an id missing from the layout yields null and that asset is
        // skipped. Registering a view with setHeadlineView and its sibling setters tells the SDK
        // which view shows that asset.
        TextView titleView = nativeAdView.findViewById(mViewBinder.getTitleId());
        if (titleView != null) {
            titleView.setText(nativeAd.getHeadline());
            nativeAdView.setHeadlineView(titleView);
        }

        TextView bodyView = nativeAdView.findViewById(mViewBinder.getBodyId());
        if (bodyView != null) {
            bodyView.setText(nativeAd.getBody());
            nativeAdView.setBodyView(bodyView);
        }

        TextView actionView = nativeAdView.findViewById(mViewBinder.getActionId());
        if (actionView != null) {
            actionView.setText(nativeAd.getCallToAction());
            nativeAdView.setCallToActionView(actionView);
        }

        ImageView iconView = nativeAdView.findViewById(mViewBinder.getIconId());
        if (iconView != null) {
            // The icon view is registered even when the ad has no icon, leaving its existing image
            // untouched.
            if (nativeAd.getIcon() != null)
                iconView.setImageDrawable(nativeAd.getIcon().getDrawable());
            nativeAdView.setIconView(iconView);
        }

        com.google.android.gms.ads.nativead.MediaView wrapInMediaView = wrapInMediaView(nativeAdView.findViewById(mViewBinder.getMediaId()));
        if (wrapInMediaView != null) {
            nativeAdView.setMediaView(wrapInMediaView);
        }

        // Called after every asset view is registered, so the SDK sees the completed view when the
        // ad is attached.
        nativeAdView.setNativeAd(nativeAd);
        return nativeAdView;
    }

    // Places a MediaView next to the layout's placeholder view, hiding the placeholder
    public static com.google.android.gms.ads.nativead.MediaView wrapInMediaView(View originalMediaView) {
        // Returns null when the layout has no media view. Returns the placeholder itself when it
        // is already a MediaView, so no duplicate is added.
        if (originalMediaView == null) return null;
        if (originalMediaView instanceof com.google.android.gms.ads.nativead.MediaView)
            return (com.google.android.gms.ads.nativead.MediaView) originalMediaView;
        Context context = originalMediaView.getContext();

        ViewGroup.LayoutParams layoutParams = originalMediaView.getLayoutParams();
        com.google.android.gms.ads.nativead.MediaView mediaView = new com.google.android.gms.ads.nativead.MediaView(context.getApplicationContext());

        ViewGroup viewGroup = (ViewGroup) originalMediaView.getParent();
        int indexOfViewInParent = viewGroup.indexOfChild(originalMediaView);

        // INVISIBLE rather than GONE keeps the placeholder's space, so the surrounding layout is
        // preserved while the MediaView sits beside it with the same layout params.
        originalMediaView.setVisibility(View.INVISIBLE);

        // Index + 1 puts the MediaView directly after the placeholder. For a placeholder at index
        // 2 it lands at index 3, and later siblings shift by one.
        viewGroup.addView(mediaView, indexOfViewInParent + 1, layoutParams);
        return mediaView;
    }

    public final OnPaidEventListener paidEventListener = new OnPaidEventListener() {
        @Override
        public void onPaidEvent(AdValue adValue) {
            // Falls back to the text unknown only when no response info exists. A null adapter
            // name from the response info is passed through as is.
            String adapterClassName = "unknown";
            if (nativeAd != null && nativeAd.getResponseInfo() != null) {
                adapterClassName = nativeAd.getResponseInfo().getMediationAdapterClassName();
            }
            // mShowPlacement is set by the base showAd, so revenue is tied to the placement of the
            // last attach to a container.
            AdEventUtil.logAdmobImpressionRevenue(adUnitId, "native", adapterClassName, adValue, mShowPlacement, mTag, mTag);
        }
    };

    public final AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            super.onAdFailedToLoad(loadAdError);
            // Each layer's failure reaches mInternalAdListener, whose handling can schedule a
            // delayed reload, while the next layer is requested at once below.
            AdEventUtil.trackAdAdapterLoadFailedEvent("native", adUnitId, placement, loadAdError.getMessage(), getDuration(mRequestTimestamp), mTag);
            if (mInternalAdListener != null)
                mInternalAdListener.onAdLoadFailed(adUnitId, (loadAdError.getCode()) + "", loadAdError.getMessage(), placement, getDuration(mRequestTimestamp));
            // Stops at the last id. With three ids, failures at layers 0 and 1 request the next
            // id, and a failure at layer 2 ends the chain.
            if (layers >= mAdUnitIds.size() - 1) return;
            requestNextAd();

        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            ResponseInfo responseInfo = null;
            if (nativeAd != null) {
                responseInfo = nativeAd.getResponseInfo();
            }
            String mediationAdapterClassName = null;
            if (responseInfo != null) {
                mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterClickEvent("native", adUnitId, placement, null, mediationAdapterClassName, null, 0, null, 0, mTag, mTag);
            if (mInternalAdListener != null)
                mInternalAdListener.onAdClicked(adUnitId, placement, null, mediationAdapterClassName, null, 0, null, 0);
        }

        @Override
        public void onAdImpression() {
            super.onAdImpression();
            ResponseInfo responseInfo = null;
            if (nativeAd != null) {
                responseInfo = nativeAd.getResponseInfo();
            }
            String mediationAdapterClassName = null;
            if (responseInfo != null) {
                mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
            }
            AdEventUtil.trackAdAdapterImpressionEvent("native", adUnitId, placement, null, mediationAdapterClassName, null, 0, 0, null, 0, mTag, mTag);
            if (mInternalAdListener != null)
                mInternalAdListener.onAdDisplayed(adUnitId, placement, null, mediationAdapterClassName, null, 0, 0, null, 0);
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            ResponseInfo responseInfo = null;
            if (nativeAd != null) {
                responseInfo = nativeAd.getResponseInfo();
            }
            String mediationAdapterClassName = null;
            if (responseInfo != null) {
                mediationAdapterClassName = responseInfo.getMediationAdapterClassName();
            }
            // The show duration runs from mShowingTimestamp, which the base listener sets when the
            // impression is reported.
            AdEventUtil.trackAdAdapterCloseEvent("native", adUnitId, placement, null, mediationAdapterClassName, null, 0, 0, null, 0, getDuration(mShowingTimestamp), mTag, mTag);
            if (mInternalAdListener != null)
                mInternalAdListener.onAdClosed(adUnitId, placement, null, mediationAdapterClassName, null, 0, 0, null, 0, getDuration(mShowingTimestamp));
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            if (mInternalAdListener != null) {
                mInternalAdListener.onAdOpened();
            }
        }
    };

    @Override
    public void loadAdInternal(String placement, boolean isAutoReload) {
        // The base call sets mRequestTimestamp and mTag before the first layer is requested, so
        // all layers share one tag and one start time.
        super.loadAdInternal(placement, isAutoReload);
        this.placement = placement;
        // Reset to -1 because requestNextAd increments before it indexes.
        layers = -1;
        AdLog.logDebug("Request AdmobNativeAdHelper ，" + placement + ", mAdUnitIds : " + mAdUnitIds.toString());
        requestNextAd();
    }

    @Override
    public void showAd(ViewGroup viewGroup) {
        showAd(viewGroup, null);
    }

    @Override
    public void showAd(ViewGroup viewGroup, String placementName) {

        // A true result from canShowAd refuses the show through callShowRestrict before any
        // readiness check.
        if (AdRestrictManager.getInstance().canShowAd("native")) {
            AdLog.logDebug("show ad Restrict " + adUnitId);
            callShowRestrict();
            return;
        }

        if (nativeAdView == null) {
            clientInvokingShowAd(placementName, "Ad Not Ready");
            return;
        }
        if (viewGroup == null) {
            clientInvokingShowAd(placementName, "Ad Container Not Found");
            return;
        }

        // Reaching this point logs the show request as successful, before the view is placed.
        clientInvokingShowAd(placementName, null);

        // A view that already has a parent is only made visible again if hidAd hid it. It stays in
        // its current parent, the passed container is not used, and no showing event is logged.
        if (nativeAdView.getParent() != null) {
            if (nativeAdView.getVisibility() == View.GONE) {
                nativeAdView.setVisibility(View.VISIBLE);
            }
            return;
        }

        viewGroup.removeAllViews();
        viewGroup.addView(nativeAdView);
        nativeAdView.setVisibility(View.VISIBLE);
        // Logs the showing event and records the placement that revenue logging reads.
        super.showAd(viewGroup, placementName);
    }

    @Override
    public void hidAd() {
        // Only an attached view is hidden. GONE is the state the reattach branch of showAd checks
        // in order to restore visibility.
        if (nativeAdView != null && nativeAdView.getParent() != null) {
            nativeAdView.setVisibility(View.GONE);
        }
    }

    @Override
    public void destroyAd() {
        // Destroying the ad and clearing both fields makes isReady false, so a new load is needed
        // before the next show.
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
        nativeAdView = null;
        super.destroyAd();
    }

    @Override
    public boolean isReady() {
        return nativeAd != null;
    }
}
