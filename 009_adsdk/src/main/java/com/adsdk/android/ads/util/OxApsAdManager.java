/*
 * Singleton facade that forwards initialization, the debug switch, and the checks and loads for
 * banner, MREC, interstitial and rewarded ads to OxApsManager.INSTANCE. Each method wraps its
 * single call in a catch of Throwable and logs it, so no failure from that manager, Errors
 * included, reaches the caller. On failure the should* methods return false so callers skip that
 * ad source, and the void methods just return. initApsSdk takes the app id from the max section of
 * OxAdConfigManager.
 */
package com.adsdk.android.ads.util;

import android.app.Activity;
import android.content.Context;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.prilaren.amazon.adapter.OxApsManager;

public class OxApsAdManager {
    /**
     * volatile, together with the double-checked lock in getInstance, creates one instance and
     * lets every thread see it fully built.
     */
    private static volatile OxApsAdManager instance = null;

    /**
     * Private, so getInstance is the only way to obtain the instance.
     */
    private OxApsAdManager() {
    }


    public static OxApsAdManager getInstance() {
        if (instance == null) {
            synchronized (OxApsAdManager.class) {
                if (instance == null) {
                    instance = new OxApsAdManager();
                }
            }
        }
        return instance;
    }

    public void initApsSdk(Activity activity) {
        try {
            // Reading the app id from the config also happens inside the try, so a failure there
            // is logged too.
            OxApsManager.INSTANCE.initApsSdk(activity, OxAdConfigManager.getInstance().getMaxConfig().getApsAppId());
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
        }
    }

    public boolean shouldLoadApsBanner(String positionId) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsBanner(positionId);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
            // false means the ad should not be loaded through this source.
            return false;
        }
    }

    public void loadApsBannerAd(Context context, ApsAdCallback adCallback, String positionId) {
        try {
            OxApsManager.INSTANCE.loadApsBannerAd(context, adCallback, positionId);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
        }
    }


    public boolean shouldLoadApsMrec(String positionId) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsMrec(positionId);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
            return false;
        }
    }

    public void loadApsMrecAd(Context context, ApsAdCallback adCallback, String positionId) {
        try {
            OxApsManager.INSTANCE.loadApsMrecAd(context, adCallback, positionId);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
        }
    }

    public boolean shouldLoadApsInterstitial(String positionId) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsInterstitial(positionId);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
            return false;
        }
    }

    public void loadApsInterstitialAd(Context context, ApsAdCallback adCallback, String positionId, int height) {
        try {
            // height is passed to the manager unchanged.
            OxApsManager.INSTANCE.loadApsInterstitialAd(context, adCallback, positionId, height);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
        }
    }

    public boolean shouldLoadApsRewarded(String positionId) {
        try {
            return OxApsManager.INSTANCE.shouldLoadApsRewarded(positionId);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
            return false;
        }
    }

    public void loadApsRewardAd(Context context, ApsAdCallback adCallback, String positionId) {
        try {
            OxApsManager.INSTANCE.loadApsRewardAd(context, adCallback, positionId);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
        }
    }

    public void enableApsDebug(boolean enable) {
        try {
            OxApsManager.INSTANCE.enableApsDebug(enable);
        } catch (Throwable t) {
            AdLog.error("Internal error in ApsAdManager:" + t);
        }
    }
}
