/*
 * Bridges to an optional PubMaticManager class through reflection, so this code compiles and runs
 * whether or not that class is present. The constructor looks the class up once; when it is absent
 * every method returns without doing anything. Each call reads the class's static INSTANCE field
 * and invokes a method declared on that class with the exact parameter types given. Reflection
 * failures and exceptions thrown inside the target are logged, not rethrown; only the four listed
 * exception types are caught.
 */
package com.adsdk.admob;

import android.content.Context;

import com.adsdk.core.Logger;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PubMaticTestHelper {

    /**
     * Null when the class cannot be found, which turns every other method into a no-op.
     */
    public Class managerClass;
    public static volatile PubMaticTestHelper instance;

    /**
     * Class.forName also initializes the class when it is found.
     */
    public PubMaticTestHelper() {
        try {
            managerClass =
                    Class.forName("com.prilaren.pubmatic.adapter.PubMaticManager");
        } catch (ClassNotFoundException e) {
            Logger.debug("PubMaticManager not found");
        }
    }

    public static PubMaticTestHelper getInstance() {
        if (instance == null) {
            synchronized (PubMaticTestHelper.class) {
                if (instance == null) {
                    instance = new PubMaticTestHelper();
                }
            }
        }
        return instance;
    }

    public void initSdk(Context context) {
        if (managerClass == null) return;
        try {
            // Static field, so it is read with a null receiver.
            Object manager = managerClass.getField("INSTANCE").get(null);
            // getDeclaredMethod finds only methods declared on this class itself, matching exactly
            // one Context parameter.
            Method m = managerClass.getDeclaredMethod("init", Context.class);
            m.invoke(manager, context);
        } catch (NoSuchFieldException | NoSuchMethodException
                 | IllegalAccessException | InvocationTargetException e) {
            // InvocationTargetException here wraps whatever the target's init threw.
            Logger.error("Internal error in PubMaticManager:"+e);
        }
    }

    public void setBannerTest(MaxAdView maxAdView, boolean isTest) {
        if (managerClass == null) return;
        try {
            Object manager = managerClass.getField("INSTANCE").get(null);
            // Looks up the banner test toggle taking a MaxAdView and a primitive boolean.
            Method m = managerClass.getDeclaredMethod(
                    "enableBannerTest",
                    MaxAdView.class,
                    boolean.class
            );
            m.invoke(manager, maxAdView, isTest);
        } catch (NoSuchFieldException | NoSuchMethodException
                 | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in PubMaticManager:"+e);
        }
    }


    /**
     * Same effect as setBannerTest.
     */
    public void applyBannerTest(MaxAdView maxAdView, boolean isTest){
        setBannerTest(maxAdView, isTest);
    }


    /**
     * Same reflective pattern as setBannerTest, aimed at the interstitial test toggle.
     */
    public void setInterstitialTest(MaxInterstitialAd interstitial, boolean isTest) {
        if (managerClass == null) return;
        try {
            Object manager = managerClass.getField("INSTANCE").get(null);
            Method m = managerClass.getDeclaredMethod(
                    "enableInterstitialTest",
                    MaxInterstitialAd.class,
                    boolean.class
            );
            m.invoke(manager, interstitial, isTest);
        } catch (NoSuchFieldException | NoSuchMethodException
                 | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in PubMaticManager:"+e);
        }
    }

    /**
     * Same reflective pattern again, aimed at the rewarded test toggle.
     */
    public void setRewardedTest(MaxRewardedAd rewarded, boolean isTest) {
        if (managerClass == null) return;
        try {
            Object manager = managerClass.getField("INSTANCE").get(null);
            Method m = managerClass.getDeclaredMethod(
                    "enableRewardedTest",
                    MaxRewardedAd.class,
                    boolean.class
            );
            m.invoke(manager, rewarded, isTest);
        } catch (NoSuchFieldException | NoSuchMethodException
                 | IllegalAccessException | InvocationTargetException e) {
            Logger.error("Internal error in PubMaticManager:"+e);
        }
    }
}
