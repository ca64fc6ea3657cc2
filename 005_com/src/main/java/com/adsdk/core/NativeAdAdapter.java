/*
 * Holds the state shared by native ad adapters (context, listener, view binder, container view, ad
 * info and load state) and turns load, display, click, open and close events into listener calls
 * plus NATIVE-format tracking events. createAdapter chooses the concrete subclass from the
 * mediation value. startLoad stamps the request and its custom data. Each event method then
 * updates status fields, notifies the listener when one is set and sends the matching tracking
 * event. destroyAd detaches the listener, so later events are still tracked but no longer reach
 * the app.
 */
package com.adsdk.core;

import android.content.Context;
import android.view.ViewGroup;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.nativead.NativeAdListener;
import com.adsdk.android.ads.nativead.OxNativeAdContainerView;
import com.adsdk.android.ads.nativead.OxNativeAdInfo;
import com.adsdk.android.ads.nativead.ViewBinder;

public abstract class NativeAdAdapter extends AdController implements AdHideable {
    /**
     * onLoaded and onLoadFailed both return the state to IDLE.
     */
    public enum AdState {
        RUNNING, IDLE;
        /**
         * Builds a new array on each call, so callers can modify it without touching the enum.
         */
        public static AdState[] allStates() {
            return new AdState[]{RUNNING, IDLE};
        }
    }

    public Context context;
    public NativeAdListener listener;
    public ViewBinder viewBinder;
    public OxNativeAdContainerView adContainer;
    public OxNativeAdInfo adInfo2;
    public AdState state = AdState.IDLE;

    public NativeAdAdapter(Context context, String adId, String ab) {
        super(adId, ab);
        this.context = context;
    }

    /**
     * ADMOB maps to NativeAdLoader; every other value, null included, falls through to
     * NativeAdWrapper.
     */
    public static NativeAdAdapter createAdapter(Context context, Mediation mediation, String adId, String ab) {

        if (mediation == Mediation.ADMOB) {
            return new NativeAdLoader(context, adId, ab);
        }
        return new NativeAdWrapper(context, adId, ab);
    }

    /**
     * Returns the native ad info object, which is separate from the String adInfo that showAd
     * stores.
     */
    public OxNativeAdInfo getAdInfo() {
        return this.adInfo2;
    }

    public void setAdInfo(OxNativeAdInfo adInfo) {
        this.adInfo2 = adInfo;
    }

    public void setViewBinder(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public void setContainerView(OxNativeAdContainerView adContainer) {
        this.adContainer = adContainer;
    }

    @Override
    public void clearFailureTimer(String adInfo, String message) {
        // Only the exact "Ad Not Ready" text is replaced with describeFailure's wording; other
        // messages, including null, pass through unchanged.
        if ("Ad Not Ready".equals(message)) {
            message = describeFailure(message);
        }
        // The tracking event is sent before the base class handles the message, using the possibly
        // rewritten text.
        AdEventTracker.trackAdShow(AdFormat.NATIVE, adUnitId, adInfo, message, placement);
        super.clearFailureTimer(adInfo, message);
    }

    public void startLoad(String customData) {
        Logger.logDebug("Loading ad for " + adUnitId);
        // customData and loadStartTime live on the instance, so a second startLoad overwrites the
        // values from the first.
        this.customData = customData;
        this.statusMessage = "Ad is loading";
        this.loadStartTime = System.currentTimeMillis();
        AdEventTracker.trackAdRequestDefault(AdFormat.NATIVE, adUnitId, customData);
    }

    public void showAd(ViewGroup rootView, String adInfo) {
        Logger.logDebugTagged("OxNativeAd", "show ad for " + adUnitId);
        // Stores adInfo for later reports; rootView is not used by this method.
        this.adInfo = adInfo;
        AdEventTracker.trackAdShowing(AdFormat.NATIVE, adUnitId, adInfo, networkName, creativeId);
    }

    public void setListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void destroyAd() {
        Logger.logDebugTagged("OxNativeAd", "destroy ad for " + adUnitId);
        // Clearing the listener stops app notifications, while the event methods below still send
        // tracking events.
        this.listener = null;
        this.statusMessage = "Ad is idle";
    }

    public void onLoaded(String adName, String ab, long loadTime, String type, String networkName, String adInfo, int latencyCount, long wfLatency, String creativeId, double revenue) {
        Logger.logDebugTagged("OxNativeAd", "Ad loaded for " + adName);
        // networkName and creativeId are kept so that showAd can report them with the showing
        // event.
        this.lastAttemptTime = System.currentTimeMillis();
        this.networkName = networkName;
        this.creativeId = creativeId;
        this.statusMessage = "Ad load success";
        this.state = AdState.IDLE;
        // Every event method checks the listener first because it is optional and destroyAd clears
        // it.
        if (listener != null) {
            listener.onAdLoaded();
        }
        AdEventTracker.trackAdLoaded(AdFormat.NATIVE, adUnitId, ab, loadTime, type, networkName, adInfo, latencyCount, wfLatency, creativeId, revenue);
    }

    public void onLoadFailed(String adName, String error, String ab, long loadTime) {
        Logger.logDebugTagged("OxNativeAd", "Ad failed to load for " + adName + ", error info: " + error);
        this.statusMessage = "Ad load failed";
        this.state = AdState.IDLE;
        if (listener != null) {
            listener.onAdLoadFailed(error);
        }
        AdEventTracker.trackAdFailed(AdFormat.NATIVE, adUnitId, ab, error, loadTime);
    }

    public void onDisplayed(String adName, String ab, String type, String networkName, String adInfo, int latencyCount, long wfLatency, String creativeId, double revenue) {
        Logger.logDebugTagged("OxNativeAd", "Ad displayed for " + adName);
        this.statusMessage = "Ad has already shown";
        // displayedTime records the moment of the display callback.
        this.displayedTime = System.currentTimeMillis();
        if (listener != null) {
            listener.onAdDisplayed();
        }
        AdEventTracker.trackAdImpression(AdFormat.NATIVE, adUnitId, ab, type, networkName, adInfo, latencyCount, wfLatency, creativeId, revenue);
    }

    /**
     * Display failures neither log nor change statusMessage; they only notify the listener and
     * track, passing loadTime through as given.
     */
    public void onDisplayFailed(String adName, String error, String source, String type, String networkName, String adInfo, int latencyCount, String creativeId, long loadTime) {
        if (listener != null) {
            listener.onAdDisplayFailed(error);
        }
        AdEventTracker.trackAdShowFailed(AdFormat.NATIVE, adUnitId, source, type, networkName, adInfo, latencyCount, creativeId, error, loadTime);
    }

    public void onClicked(String adName, String ab, String type, String networkName, String adInfo, int latencyCount, String creativeId, double revenue) {
        Logger.logDebugTagged("OxNativeAd", "Ad clicked for " + adName);
        if (listener != null) {
            listener.onAdClicked();
        }
        AdEventTracker.trackAdClick(AdFormat.NATIVE, adUnitId, ab, type, networkName, adInfo, latencyCount, creativeId, revenue);
    }

    /**
     * Only forwards to the listener; no tracking event is sent for an open.
     */
    public void onOpened() {
        if (listener != null) {
            listener.onAdOpened();
        }
    }

    public void onClosed(String adName, String ab, String type, String networkName, String adInfo, int latencyCount, long wfLatency, String creativeId, double revenue, long displayTime) {
        if (listener != null) {
            listener.onAdClosed();
        }
        // displayTime is forwarded exactly as the caller computed it.
        AdEventTracker.trackAdClose(AdFormat.NATIVE, adUnitId, ab, type,
                networkName, adInfo, latencyCount, wfLatency, creativeId, revenue, displayTime);
    }
}
