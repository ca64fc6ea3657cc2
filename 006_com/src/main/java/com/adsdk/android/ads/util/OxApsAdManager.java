/*
 * Singleton facade over the Amazon APS adapter: each method forwards to OxApsManager.INSTANCE
 * inside a try block that catches any Throwable, logs it and returns normally. The shouldLoad
 * checks return false on failure, so callers see an error as "do not load". Initialization goes
 * through initApsSdk with an Activity, while the checks and loads take any Context and report load
 * results through an ApsAdCallback.
 */
package com.adsdk.android.ads.util;

import android.app.Activity;
import android.content.Context;

import com.adsdk.core.AdLog;
import com.prilaren.amazon.adapter.OxApsManager;

/**
 * Wraps calls to the Amazon APS adapter
 */
public class OxApsAdManager{
    /**
     * Set once under the class lock; volatile makes the finished object visible to threads that
     * skip the lock.
     */
    private volatile static OxApsAdManager instance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private OxApsAdManager() {
    }

    /**
     * Double-checked locking: the unsynchronized check avoids locking after creation, and the
     * inner check stops two threads from both creating one.
     */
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

    /**
     * Initialize the Amazon APS SDK.
     *
     * @param activity - activity reference
     */
    public void initApsSdk(Activity activity) {
        try {
            // Catching Throwable also covers errors such as a linkage failure raised when the
            // adapter class is used, not only exceptions.
            OxApsManager.INSTANCE.initApsSdk(activity);
            return;
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
        }
    }

    /**
     * Should load aps bidder banner ad
     */
    public boolean shouldLoadApsBanner(Context context){
        try {
            // A false result here covers both the adapter declining and any error while asking.
            return OxApsManager.INSTANCE.shouldLoadApsBanner(context);
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    /**
     * load aps bidder banner ad
     */
    public void loadApsBannerAd(Context context, ApsAdCallback adCallback){
        try {
            // The result reaches the caller through adCallback; an error thrown here is only
            // logged, and this method does not call the callback itself.
            OxApsManager.INSTANCE.loadApsBannerAd(context, adCallback);
            return;
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
        }
    }

    /**
     * Should load aps bidder rectangle ad
     */
    public boolean shouldLoadApsMrec(Context context){
        try {
            return OxApsManager.INSTANCE.shouldLoadApsMrec(context);
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    /**
     * load aps bidder rectangle ad
     */
    public void loadApsMrecAd(Context context, ApsAdCallback adCallback){
        try {
            OxApsManager.INSTANCE.loadApsMrecAd(context, adCallback);
            return;
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
        }
    }

    /**
     * Should load aps bidder interstitial ad
     */
    public boolean shouldLoadApsInterstitial(Context context){
        try {
            return OxApsManager.INSTANCE.shouldLoadApsInterstitial(context);
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    /**
     * load aps bidder interstitial ad
     */
    public void loadApsInterstitialAd(Context context, ApsAdCallback adCallback){
        try {
            OxApsManager.INSTANCE.loadApsInterstitialAd(context, adCallback);
            return;
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
        }
    }

    /**
     * Should load aps bidder reward video ad
     */
    public boolean shouldLoadApsRewarded(Context context){
        try {
            return OxApsManager.INSTANCE.shouldLoadApsRewarded(context);
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    /**
     * load aps bidder reward video ad
     */
    public void loadApsRewardAd(Context context, ApsAdCallback adCallback){
        try {
            OxApsManager.INSTANCE.loadApsRewardAd(context, adCallback);
            return;
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
        }
    }

    /**
     * Enable Aps Debug Logs
     */
    public void enableApsDebug(boolean enable) {
        try {
            // As in the other wrappers, an error is logged and otherwise ignored.
            OxApsManager.INSTANCE.enableApsDebug(enable);
            return;
        }
        catch (Throwable e) {
            AdLog.logError("Internal error in ApsAdManager:" + e);
        }
    }
}
