/*
 * Reaches an optional PubMaticManager class purely through reflection, so this code compiles and
 * runs whether or not that class is on the classpath. The class is looked up once by name when the
 * singleton is built; when it is absent, each bridge method returns without doing anything. Each
 * call fetches the static INSTANCE field and the target method afresh, with nothing cached, then
 * invokes it on that instance. Reflection failures and exceptions thrown by the manager are logged
 * as errors and not rethrown.
 */
package com.adsdk.core;

import android.content.Context;

import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PubMaticBridge {
    public static volatile PubMaticBridge instance;

    /**
     * Null when the class was not found at construction; every bridge method checks it first.
     */
    public Class managerClass;

    public PubMaticBridge(){
        try {
            // Class.forName both loads and initializes the class, so its static setup runs when
            // the singleton is first built.
            managerClass = Class.forName("com.prilaren.pubmatic.adapter.PubMaticManager");
        } catch (ClassNotFoundException e) {
            AdLog.logDebug("PubMaticManager not found");
        }
    }

    public static PubMaticBridge getInstance() {
        // Double-checked locking that reads the volatile field once into a local.
        PubMaticBridge localInstance = instance;
        if (localInstance == null) {
            synchronized (PubMaticBridge.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PubMaticBridge();
                }
            }
        }
        return localInstance;
    }

    public void initManager(Context context) {
        if (managerClass != null) {
            try {
                // get(null) reads a static field, so the manager must expose INSTANCE as a public
                // static field for getField to find it.
                Object instance = managerClass.getField("INSTANCE").get(null);
                // getDeclaredMethod matches only methods declared on that class itself, with
                // exactly a Context parameter; a differing signature ends in
                // NoSuchMethodException, which is logged.
                Method initMethod = managerClass.getDeclaredMethod("init", Context.class);
                initMethod.invoke(instance, context);
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                AdLog.logError("Internal error in PubMaticManager:" + e);
            }
        }
    }

    public void setBannerTest(MaxAdView maxAdView, boolean enableTest) {
        // Delegates to applyBannerTest with the same arguments.
        applyBannerTest(maxAdView,enableTest);
    }

    /**
     * Calls PubMaticManager.enableBannerTest through reflection.
     */
    public void applyBannerTest(MaxAdView adView, boolean enable) {
        if (managerClass != null) {
            try {
                Object instance = managerClass.getField("INSTANCE").get(null);
                // The lookup uses the primitive boolean.class, so a manager method declared with a
                // Boolean parameter would not match.
                Method enableMethod = managerClass.getDeclaredMethod("enableBannerTest", MaxAdView.class,boolean.class);
                enableMethod.invoke(instance, adView,enable);
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                AdLog.logError("Internal error in PubMaticManager:" + e);
            }
        }
    }

    /**
     * Calls PubMaticManager.enableInterstitialTest through reflection.
     */
    public void applyInterstitialTest(MaxInterstitialAd maxInterstitialAd, boolean enable) {
        if (managerClass != null) {
            try {
                Object instance = managerClass.getField("INSTANCE").get(null);
                // Same lookup-and-invoke pattern as the banner call, with MaxInterstitialAd and a
                // primitive boolean as the exact parameter types.
                Method enableMethod = managerClass.getDeclaredMethod("enableInterstitialTest",MaxInterstitialAd.class,boolean.class);
                enableMethod.invoke(instance, maxInterstitialAd, enable);
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                AdLog.logError("Internal error in PubMaticManager:" + e);
            }
        }
    }

    /**
     * Calls PubMaticManager.enableRewardedTest through reflection.
     */
    public void applyRewardedTest(MaxRewardedAd maxRewardedAd, boolean enable) {
        if (managerClass != null) {
            try {
                Object instance = managerClass.getField("INSTANCE").get(null);
                // Same pattern again, with MaxRewardedAd and a primitive boolean as the exact
                // parameter types.
                Method enableMethod = managerClass.getDeclaredMethod("enableRewardedTest",MaxRewardedAd.class,boolean.class);
                enableMethod.invoke(instance, maxRewardedAd, enable);
            } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                AdLog.logError("Internal error in PubMaticManager:" + e);
            }
        }
    }

}
