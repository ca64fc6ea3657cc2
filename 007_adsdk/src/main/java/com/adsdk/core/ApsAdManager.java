/*
 * Thin facade over OxApsManager that looks up APS ids per mediation in AdSdkConfig and gates each
 * ad format: callers ask shouldLoadX with a mediation, then call loadX with a callback. Every
 * method catches any Throwable and only logs it, so no failure reaches the caller, and the boolean
 * checks then answer false. initialize does no work on the calling thread; it posts APS setup to
 * the main looper and returns at once.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.util.ApsAdCallback;
import com.prilaren.amazon.adapter.OxApsManager;

public class ApsAdManager {

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed object to
     * other threads.
     */
    public static volatile ApsAdManager INSTANCE;

    public static ApsAdManager getInstance() {
        // The first check skips locking once the instance exists; the second, under the class
        // lock, stops two threads that both saw null from each building an instance.
        if (INSTANCE == null) {
            synchronized (ApsAdManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ApsAdManager();
                }
            }
        }
        return INSTANCE;
    }

    public void initialize(Context context, Mediation mediation) {
        // Posting to the main looper defers the work even when called on the main thread, so
        // initialize returns at once; an exception inside the runnable is caught there, not by the
        // caller.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {
                String apsId = AdSdkConfig.INSTANCE.getApsId(mediation);
                OxApsManager.INSTANCE.initApsSdk(context, apsId, mediation.getValue());
            } catch (Throwable th) {
                AdLog.error("Internal error in ApsAdManager:" + th);
            }
        });
    }

    public boolean shouldLoadBanner(Context context, Mediation mediation) {
        boolean shouldLoad = false;
        try {
            // The id is looked up for the banner format specifically, unlike initialize, which
            // uses the mediation-wide id.
            String apsId = AdSdkConfig.INSTANCE.getApsIdForFormat(mediation, AdFormat.BANNER);
            shouldLoad = OxApsManager.INSTANCE.shouldLoadApsBanner(context, apsId);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
        return shouldLoad;
    }

    /**
     * Does no gating of its own; an exception thrown synchronously here is logged and
     * apsAdCallback is not invoked by this method.
     */
    public void loadBannerAd(Context context, ApsAdCallback apsAdCallback) {
        try {
            OxApsManager.INSTANCE.loadApsBannerAd(context, apsAdCallback);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
    }

    public boolean shouldLoadMrec(Context context, Mediation mediation) {
        boolean shouldLoad = false;
        try {
            String apsId = AdSdkConfig.INSTANCE.getApsIdForFormat(mediation, AdFormat.MREC);
            shouldLoad = OxApsManager.INSTANCE.shouldLoadApsMrec(context, apsId);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
        return shouldLoad;
    }

    public void loadMrecAd(Context context, ApsAdCallback apsAdCallback) {
        try {
            OxApsManager.INSTANCE.loadApsMrecAd(context, apsAdCallback);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
    }

    public boolean shouldLoadInterstitial(Context context, Mediation mediation) {
        boolean shouldLoad = false;
        try {
            AdSdkConfig config = AdSdkConfig.INSTANCE;
            String apsId = config.getApsIdForFormat(mediation, AdFormat.INTERSTITIAL);
            // Among the formats here, only the interstitial gate also takes the mediation's inter
            // type from config, alongside the format id.
            int interType = config.getInterType(mediation);
            shouldLoad = OxApsManager.INSTANCE.shouldLoadApsInterstitial(context, apsId, interType);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
        return shouldLoad;
    }

    public void loadInterstitialAd(Context context, ApsAdCallback apsAdCallback) {
        try {
            OxApsManager.INSTANCE.loadApsInterstitialAd(context, apsAdCallback);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
    }

    public boolean shouldLoadRewarded(Context context, Mediation mediation) {
        boolean shouldLoad = false;
        try {
            String apsId = AdSdkConfig.INSTANCE.getApsIdForFormat(mediation, AdFormat.REWARDED);
            shouldLoad = OxApsManager.INSTANCE.shouldLoadApsRewarded(context, apsId);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
        return shouldLoad;
    }

    public void loadRewardedAd(Context context, ApsAdCallback apsAdCallback) {
        try {
            OxApsManager.INSTANCE.loadApsRewardAd(context, apsAdCallback);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
    }

    /**
     * Passes the flag straight through; a failure is only logged.
     */
    public void enableDebug(boolean enable) {
        try {
            OxApsManager.INSTANCE.enableApsDebug(enable);
        } catch (Throwable th) {
            AdLog.error("Internal error in ApsAdManager:" + th);
        }
    }

}
