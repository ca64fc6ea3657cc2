/*
 * Forwards ad initialization and test-mode switches for banner, interstitial and rewarded ads to
 * an optional manager class, which is found by name when the object is constructed. A single
 * shared instance is created lazily through getInstance. Each call reads the manager's static
 * INSTANCE object and invokes a method on it by name. Nothing here enforces calling init before
 * the test switches. Reflection failures are logged as errors and not rethrown.
 */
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
public class AdViewInspector {

    public volatile static AdViewInspector instance;
    /**
     * Raw Class reference to the manager. It is null when the lookup failed, and every method
     * checks that first.
     */
    public Class managerClass;

    public AdViewInspector() {
        try {
            // A missing class is logged at debug level and leaves managerClass null.
            managerClass = Class.forName("com.prilaren.pubmatic.adapter.PubMaticManager");
        } catch (ClassNotFoundException e) {
            Logger.debug("PubMaticManager not found");
        }
    }

    /**
     * Double-checked locking. The field is volatile, so other threads never see a half-built
     * instance.
     */
    public static AdViewInspector getInstance() {
        // The unsynchronized first check skips taking the lock once the instance exists.
        if (instance == null) {
            synchronized (AdViewInspector.class) {
                if (instance == null) {
                    instance = new AdViewInspector();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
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
            // The exception's own string is appended. For InvocationTargetException that string
            // names the wrapper, not the cause thrown inside the manager. Other runtime
            // exceptions, such as IllegalArgumentException, are not caught and reach the caller.
            Logger.error("Internal error in PubMaticManager:" + e);
        }
    }

    /**
     * 设置横幅广告是否为测试模式
     */
    public void attach(MaxAdView maxAdView, boolean enabled) {
        if (managerClass == null)
            return;
        try {
            // The flag parameter is looked up as primitive boolean.class, so the manager's method
            // must take a primitive boolean, not Boolean.
            Object instance = managerClass.getField("INSTANCE").get(null);
            // Calls the manager's enableBannerTest, not a method named attach.
            managerClass.getDeclaredMethod("enableBannerTest", MaxAdView.class, boolean.class).invoke(instance,
                    maxAdView, enabled);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in PubMaticManager:" + e);
        }
    }

    /**
     * 设置横幅广告是否为测试模式
     */
    public void inspect(MaxAdView maxAdView, boolean enabled) {
        // Same as attach.
        attach(maxAdView, enabled);
    }

    /**
     * 设置插页广告是否为测试模式
     */
    public void inspect(MaxInterstitialAd interstitialAd, boolean enabled) {
        if (managerClass == null)
            return;
        try {
            Object instance = managerClass.getField("INSTANCE").get(null);
            // Follows the same pattern as attach, with the interstitial type as the first
            // parameter. The enabled flag is boxed for invoke and unboxed again by reflection.
            managerClass.getDeclaredMethod("enableInterstitialTest", MaxInterstitialAd.class, boolean.class).invoke(
                    instance, interstitialAd, enabled);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in PubMaticManager:" + e);
        }
    }

    /**
     * 设置激励广告是否为测试模式
     */
    public void inspect(MaxRewardedAd rewardedAd, boolean enabled) {
        if (managerClass == null)
            return;
        try {
            Object instance = managerClass.getField("INSTANCE").get(null);
            // If the manager lacks enableRewardedTest, a NoSuchMethodException is logged and
            // nothing is applied to the rewarded ad.
            managerClass.getDeclaredMethod("enableRewardedTest", MaxRewardedAd.class, boolean.class).invoke(instance, rewardedAd,
                    enabled);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in PubMaticManager:" + e);
        }
    }
}
