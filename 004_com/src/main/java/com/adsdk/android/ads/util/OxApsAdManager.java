/*
 * A process-wide singleton that passes each APS call to OxApsManager.INSTANCE inside a try block.
 * It catches any Throwable, including Errors, and logs it, so nothing thrown by the APS adapter
 * reaches callers. On failure, the should-load queries return false and the load and init methods
 * simply return. The app id comes from OxAdConfigManager's max config at the moment initApsSdk
 * runs.
 */
package com.adsdk.android.ads.util;

import android.app.Activity;
import android.content.Context;

import com.adsdk.core.Logger;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.prilaren.amazon.adapter.OxApsManager;

public class OxApsAdManager {

    /**
     * Volatile so a thread that sees a non-null reference also sees a fully constructed object,
     * which double-checked locking needs.
     */
    private volatile static OxApsAdManager instance;

    private OxApsAdManager() {
    }

    /**
     * The first null check skips the lock once the instance exists; the second, inside the lock,
     * stops two racing threads from each creating one.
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
     * If the config manager or getMaxConfig() throws or yields null, the resulting exception lands
     * in this catch and init is skipped with only a log line.
     */
    public void initApsSdk(Activity activity){
        try {
            OxApsManager.INSTANCE.initApsSdk(activity, OxAdConfigManager.getInstance().getMaxConfig().getApsAppId());
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
        }
    }

    /**
     * A caught failure maps to false, so a broken adapter reads as "do not load" rather than
     * crashing the caller.
     */
    public boolean shouldLoadApsBanner(String extraStatus){
        try {
            return OxApsManager.INSTANCE.shouldLoadApsBanner(extraStatus);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    /**
     * On a caught failure this wrapper does not itself invoke oxApsAdCallback; it only logs.
     */
    public void loadApsBannerAd(Context context, ApsAdCallback oxApsAdCallback, String extraStatus){
        try {
            OxApsManager.INSTANCE.loadApsBannerAd(context, oxApsAdCallback, extraStatus);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
        }
    }

    public boolean shouldLoadApsMrec(String extraStatus){
        try {
            return OxApsManager.INSTANCE.shouldLoadApsMrec(extraStatus);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    public void loadApsMrecAd(Context context, ApsAdCallback oxApsAdCallback, String extraStatus){
        try {
            OxApsManager.INSTANCE.loadApsMrecAd(context, oxApsAdCallback, extraStatus);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
        }
    }

    public boolean shouldLoadApsInterstitial(String extraStatus){
        try {
            return OxApsManager.INSTANCE.shouldLoadApsInterstitial(extraStatus);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    /**
     * delaySeconds is forwarded unchanged; this wrapper applies no delay.
     */
    public void loadApsInterstitialAd(Context context, ApsAdCallback oxApsAdCallback, String extraStatus, int delaySeconds){
        try {
            OxApsManager.INSTANCE.loadApsInterstitialAd(context, oxApsAdCallback, extraStatus, delaySeconds);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
        }
    }

    public boolean shouldLoadApsRewarded(String extraStatus){
        try {
            return OxApsManager.INSTANCE.shouldLoadApsRewarded(extraStatus);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
            return false;
        }
    }

    public void loadApsRewardAd(Context context, ApsAdCallback oxApsAdCallback, String extraStatus){
        try {
            OxApsManager.INSTANCE.loadApsRewardAd(context, oxApsAdCallback, extraStatus);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
        }
    }

    public void enableApsDebug(boolean isDebug){
        try {
            OxApsManager.INSTANCE.enableApsDebug(isDebug);
        } catch (Throwable e) {
            Logger.error("Internal error in ApsAdManager:" + e);
        }
    }
}
