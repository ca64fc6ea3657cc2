// Helper of the AppLovin SDK stand-ins, written for this project; not part of the real AppLovin SDK.
package com.applovin.impl.mediation;

import android.os.SystemClock;
import android.text.TextUtils;

import com.applovin.impl.sdk.StandIn;
import com.applovin.impl.sdk.j;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by every MAX ad object: ad unit id, format, placement, extra parameters, revenue
 * listener and the loaded ad. Loads and shows report on the main looper.
 */
public final class AdUnitCore {
    public interface LoadCallback {
        void loaded(MaxAd ad);

        void failed(String adUnitId, MaxError error);
    }

    private final String adUnitId;
    private final MaxAdFormat format;
    private final Map<String, String> extraParameters = new HashMap<>();
    private final Map<String, Object> localExtraParameters = new HashMap<>();
    private volatile String placement;
    private volatile MaxAdRevenueListener revenueListener;
    private volatile MaxAd loadedAd;
    private volatile boolean destroyed;

    public AdUnitCore(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setPlacement(String placement) {
        this.placement = placement;
    }

    public String getPlacement() {
        return placement;
    }

    public synchronized void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
    }

    public synchronized String getExtraParameter(String key) {
        return extraParameters.get(key);
    }

    public synchronized void setLocalExtraParameter(String key, Object value) {
        localExtraParameters.put(key, value);
    }

    public synchronized Object getLocalExtraParameter(String key) {
        return localExtraParameters.get(key);
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void payRevenue(MaxAd ad) {
        MaxAdRevenueListener listener = revenueListener;
        if (listener != null && ad != null) {
            listener.onAdRevenuePaid(ad);
        }
    }

    public boolean isReady() {
        return !destroyed && loadedAd != null;
    }

    public MaxAd getLoadedAd() {
        return loadedAd;
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Fills an ad carrying the ad unit id, or fails (empty id, or StandIn.failNextLoad). */
    public void load(LoadCallback callback) {
        // No request is made: unlike the MAX SDK, which asks ad networks, the fill or failure is
        // decided here and posted to the main looper, so latency is only how long that post
        // waited.
        final long start = SystemClock.uptimeMillis();
        final boolean fail = StandIn.consumeFailNextLoad();
        final String loadPlacement = placement;
        StandIn.post(() -> {
            if (destroyed) {
                return;
            }
            long latency = SystemClock.uptimeMillis() - start;
            if (TextUtils.isEmpty(adUnitId)) {
                loadedAd = null;
                callback.failed(adUnitId, new MaxErrorImpl(-1, "Ad unit id is empty", null));
                return;
            }
            String network = StandIn.fillNetworkName;
            if (fail) {
                loadedAd = null;
                int code = StandIn.loadErrorCode;
                callback.failed(adUnitId, new MaxErrorImpl(code, "Load failed with code " + code,
                        new MaxWaterfallImpl(adUnitId, network, latency)));
                return;
            }
            MaxAd ad = new MaxAdImpl(adUnitId, format, loadPlacement, StandIn.fillRevenue, network, latency);
            loadedAd = ad;
            callback.loaded(ad);
        });
    }

    /**
     * Shows the loaded ad: displayed and revenue paid, then (rewarded) the reward and hidden. The
     * ad is used up. Fails when nothing is loaded, when the core SDK says a full-screen ad is
     * already showing, or when StandIn.failNextShow is set.
     */
    public void showFullscreen(String showPlacement, MaxAdListener listener) {
        AppLovinSdk.getDefaultInstance();
        final j core = StandIn.core();
        final MaxAd loaded = loadedAd;
        final boolean fail = StandIn.consumeFailNextShow();
        loadedAd = null;
        StandIn.post(() -> {
            String error = null;
            if (destroyed || loaded == null) {
                error = "Ad is not ready";
            } else if (core != null && core.D().get()) {
                error = "Another full-screen ad is already showing";
            } else if (fail) {
                error = "Display failed";
            }
            if (error != null) {
                if (listener != null) {
                    listener.onAdDisplayFailed(loaded, new MaxErrorImpl(-23, error, null));
                }
                return;
            }
            MaxAd ad = loaded instanceof MaxAdImpl ? ((MaxAdImpl) loaded).withPlacement(showPlacement) : loaded;
            if (core != null) {
                core.D().a(true);
            }
            if (listener != null) {
                listener.onAdDisplayed(ad);
            }
            payRevenue(ad);
            // Unlike the SDK, where a reward follows the user watching the ad, here the reward and
            // hide follow on the next post with nothing shown.
            StandIn.post(() -> {
                if (listener instanceof MaxRewardedAdListener) {
                    MaxReward reward = StandIn.reward;
                    ((MaxRewardedAdListener) listener).onUserRewarded(ad, reward);
                }
                if (core != null) {
                    core.D().a(false);
                }
                if (listener != null) {
                    listener.onAdHidden(ad);
                }
            });
        });
    }
}
