// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.sdk;

import android.content.Context;

import com.applovin.impl.sdk.StandIn;
import com.applovin.impl.sdk.j;

/** One SDK instance per process. initialize() reports success on the main looper. */
public final class AppLovinSdk {
    public static final String VERSION = "13.0.0-standin";

    private static AppLovinSdk instance;

    static {
        StandIn.addResetHook(() -> {
            synchronized (AppLovinSdk.class) {
                instance = null;
            }
        });
    }

    /** Read reflectively by the project. */
    private final j coreSdk = new j();
    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
    private final AppLovinAdService adService = new AppLovinAdService();
    private volatile AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(
            StandIn.consentFlowUserGeography, StandIn.countryCode);
    private volatile AppLovinSdkInitializationConfiguration initializationConfiguration;
    private volatile boolean initialized;

    private AppLovinSdk(Context context) {
        this.context = context;
        StandIn.setCore(coreSdk);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk(context != null ? context.getApplicationContext() : null);
        }
        return instance;
    }

    /** The instance already made, or one bound to the current application. */
    public static AppLovinSdk getDefaultInstance() {
        synchronized (AppLovinSdk.class) {
            if (instance != null) {
                return instance;
            }
        }
        return getInstance(StandIn.appContext(null));
    }

    public void initialize(AppLovinSdkInitializationConfiguration initConfig, SdkInitializationListener listener) {
        this.initializationConfiguration = initConfig;
        StandIn.post(() -> {
            configuration = new AppLovinSdkConfiguration(StandIn.consentFlowUserGeography, StandIn.countryCode);
            initialized = true;
            if (listener != null) {
                listener.onSdkInitialized(configuration);
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    /** The configuration passed to initialize(), or null before that. */
    public AppLovinSdkInitializationConfiguration getInitializationConfiguration() {
        return initializationConfiguration;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public AppLovinSdkConfiguration getConfiguration() {
        return configuration;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }

    public Context getApplicationContext() {
        return StandIn.appContext(context);
    }

    /** How often the debugger was asked for; the stand-in has no debugger UI. */
    public int mediationDebuggerShows;

    public void showMediationDebugger() {
        mediationDebuggerShows++;
    }

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
