// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.impl.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxReward;
import com.applovin.sdk.AppLovinSdkConfiguration;

/**
 * Test controls for the AppLovin stand-ins (not part of the real SDK API). Tests set these
 * public static fields to steer what the stand-ins report, and call reset() between tests.
 */
public final class StandIn {
    /** Revenue (per impression, USD) put on every ad at fill. */
    public static volatile double fillRevenue = 0.001;
    /** Network name put on every ad at fill. */
    public static volatile String fillNetworkName = "AppLovin";
    /** When true, the next load of any ad fails with loadErrorCode, then this resets itself. */
    public static volatile boolean failNextLoad = false;
    public static volatile int loadErrorCode = 204;
    /** When true, the next show of a full-screen ad fails with a display error, then resets. */
    public static volatile boolean failNextShow = false;
    /** Geography and country reported by the configuration given at initialize. */
    public static volatile AppLovinSdkConfiguration.ConsentFlowUserGeography consentFlowUserGeography =
            AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
    public static volatile String countryCode = java.util.Locale.getDefault().getCountry();
    /** Reward given by rewarded ads. */
    public static volatile MaxReward reward = MaxReward.create(1, "reward");

    private static final java.util.List<Runnable> RESET_HOOKS = new java.util.ArrayList<>();

    private static volatile j core;

    private StandIn() {
    }

    /** The core object of the current AppLovinSdk instance (set by AppLovinSdk). */
    public static j core() {
        return core;
    }

    public static void setCore(j coreSdk) {
        core = coreSdk;
    }

    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** True once, if failNextLoad was set. */
    public static synchronized boolean consumeFailNextLoad() {
        boolean fail = failNextLoad;
        failNextLoad = false;
        return fail;
    }

    public static synchronized boolean consumeFailNextShow() {
        boolean fail = failNextShow;
        failNextShow = false;
        return fail;
    }

    /** The application context known to the SDK, else the current application, else null. */
    public static Context appContext(Context known) {
        if (known != null) {
            return known;
        }
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) app;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** Stand-in classes with static state (SDK singleton, privacy flags, ad caches) register here. */
    public static synchronized void addResetHook(Runnable hook) {
        RESET_HOOKS.add(hook);
    }

    public static synchronized void reset() {
        fillRevenue = 0.001;
        fillNetworkName = "AppLovin";
        failNextLoad = false;
        loadErrorCode = 204;
        failNextShow = false;
        consentFlowUserGeography = AppLovinSdkConfiguration.ConsentFlowUserGeography.UNKNOWN;
        countryCode = java.util.Locale.getDefault().getCountry();
        reward = MaxReward.create(1, "reward");
        for (Runnable hook : RESET_HOOKS) {
            hook.run();
        }
    }
}
