package com.adsdk.core;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.lang.reflect.InvocationTargetException;

/**
 * Reaches the PubMatic adapter only through reflection, so the app runs without that module. If
 * its class is missing, every method returns without doing anything.
 */
public class PubMaticBridge {

    public volatile static PubMaticBridge instance;
    public Class managerClass;

    public PubMaticBridge() {
        try {
            // A missing class is logged at debug level and leaves managerClass null.
            managerClass = Class.forName("com.prilaren.pubmatic.adapter.PubMaticManager");
        } catch (ClassNotFoundException e) {
            AdLog.debug("PubMaticManager not found");
        }
    }

    /**
     * Double-checked locking. The field is volatile, so other threads never see a half-built
     * instance.
     */
    public static PubMaticBridge getInstance() {
        if (instance == null) {
            synchronized (PubMaticBridge.class) {
                if (instance == null) {
                    instance = new PubMaticBridge();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void initialize(Context context) {
        if (managerClass == null)
            return;
        try {
            // Reads the static INSTANCE field and calls methods on it. The field and method are
            // looked up again on every call.
            Object instance = managerClass.getField("INSTANCE").get(null);
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones. Failures, including exceptions thrown inside init, are logged and not
            // rethrown.
            managerClass.getDeclaredMethod("init", Context.class).invoke(instance, context);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLog.error("Internal error in PubMaticManager:" + e);
        }
    }

    /**
     * 设置横幅广告是否为测试模式
     */
    public void setBannerTest(MaxAdView maxAdView, boolean enabled) {
        if (managerClass == null)
            return;
        try {
            Object instance = managerClass.getField("INSTANCE").get(null);
            // Calls the manager's enableBannerTest, not a method named setBannerTest.
            managerClass.getDeclaredMethod("enableBannerTest", MaxAdView.class, boolean.class).invoke(instance,
                    maxAdView, enabled);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLog.error("Internal error in PubMaticManager:" + e);
        }
    }

    /**
     * 设置横幅广告是否为测试模式
     */
    public void enableBannerTest(MaxAdView maxAdView, boolean enabled) {
        // Same as setBannerTest.
        setBannerTest(maxAdView, enabled);
    }

    /**
     * 设置插页广告是否为测试模式
     */
    public void setInterstitialTest(MaxInterstitialAd interstitialAd, boolean enabled) {
        if (managerClass == null)
            return;
        try {
            Object instance = managerClass.getField("INSTANCE").get(null);
            managerClass.getDeclaredMethod("enableInterstitialTest", MaxInterstitialAd.class, boolean.class).invoke(
                    instance, interstitialAd, enabled);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLog.error("Internal error in PubMaticManager:" + e);
        }
    }

    /**
     * 设置激励广告是否为测试模式
     */
    public void setRewardedTest(MaxRewardedAd rewardedAd, boolean enabled) {
        if (managerClass == null)
            return;
        try {
            Object instance = managerClass.getField("INSTANCE").get(null);
            managerClass.getDeclaredMethod("enableRewardedTest", MaxRewardedAd.class, boolean.class).invoke(instance, rewardedAd,
                    enabled);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            AdLog.error("Internal error in PubMaticManager:" + e);
        }
    }
}
