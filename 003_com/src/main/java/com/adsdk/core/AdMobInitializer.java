/*
 * Starts the Google Mobile Ads SDK through a lazily created singleton and passes the completion to
 * each listener queued while startup was pending. init keeps the application context and answers
 * at once when the volatile initialized flag is already set and a listener was given. Otherwise it
 * queues the listener and first asks MobileAds whether it already reports READY; initialize is
 * called only when it does not. Both paths set the flag, notify and clear the queue, then resume
 * GdprConsentManager. Most other methods forward one setting to MobileAds or to AppLovin privacy
 * settings.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.util.AppUtils;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Map;

public class AdMobInitializer implements AdSdkFacade {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference before
     * construction is visible to other threads.
     */
    private static volatile AdMobInitializer instance;

    public static AdMobInitializer getInstance() {
        if (instance == null) {
            synchronized (AdMobInitializer.class) {
                if (instance == null) {
                    instance = new AdMobInitializer();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context, String initToken, OnSdkInitializationListener listener) {
        this.appContext = context.getApplicationContext();
        String adapterName = "AdMob";
        // The early return happens only when a listener is passed; a null listener on an already
        // initialized SDK falls through and runs the whole sequence again.
        if(isReady()){
            if(listener != null){
                listener.onInitializationComplete();
                return;
            }
        }
        Log.i("OxAdSdk", getSdkVersion() + " (" + adapterName + ") is initializing...");
        initStartTime = System.currentTimeMillis();
        initialized = false;
        if(listener != null){
            // Queued rather than called, so several init calls made before completion each get one
            // callback when the SDK finishes.
            initListeners.add(listener);
        }
        try {
            // Fast path: if MobileAds already reports READY, this completes synchronously without
            // calling initialize again.
            InitializationStatus status = MobileAds.getInitializationStatus();
            if (status != null) {
                Map<String, AdapterStatus> statusMap = status.getAdapterStatusMap();
                // Readiness is judged only by the entry keyed with the MobileAds class name; a
                // missing entry yields a null state and falls through to initialize.
                AdapterStatus mobileAdsStatus = statusMap.get("com.google.android.gms.ads.MobileAds");
                AdapterStatus.State initState = mobileAdsStatus != null ? mobileAdsStatus.getInitializationState() : null;
                if (AdapterStatus.State.READY == initState) {
                    initialized = true;
                    Log.i("OxAdSdk", getSdkVersion() + " (" + adapterName + ") initialization completed.");
                    for (OnSdkInitializationListener entry : initListeners) {
                        if (entry != null) {
                            entry.onInitializationComplete();
                        }
                    }
                    // Cleared after notifying so a later init call cannot fire the same listener
                    // twice.
                    initListeners.clear();
                    GdprConsentManager.INSTANCE.onResume(context);
                    return;
                }
            }
        } catch (Exception e) {
            // Ignore errors while checking admob initialization status
        }
        MobileAds.initialize(context, initStatus -> {
            initialized = true;
            Log.i("OxAdSdk", getSdkVersion() + " (" + adapterName + ") initialization completed.");
            // The per-adapter status dump is logged only when setTestMode(true) was called before
            // init.
            if (verboseLogging) {
                Map<String, AdapterStatus> statusMap = initStatus.getAdapterStatusMap();
                for (String key : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(key);
                    if (status != null) {
                        Log.d(
                                "OxAdSdk",
                                String.format(
                                        "Adapter name: %s, Description: %s, Latency: %d, Sate: %s",
                                        key,
                                        status.getDescription(),
                                        status.getLatency(),
                                        status.getInitializationState()));
                    }
                }
            }
            for (OnSdkInitializationListener entry : initListeners) {
                if (entry != null) {
                    entry.onInitializationComplete();
                }
            }
            initListeners.clear();
            GdprConsentManager.INSTANCE.onResume(context);
            // Only this asynchronous path logs the init event with elapsed time; the fast path
            // above returns without it.
            AdEvents.logInitSdk(System.currentTimeMillis() - initStartTime, AppUtils.isWebViewInstalled(context));
        });
    }

    @Override
    public boolean isReady() {
        return initialized;
    }

    @Override
    public void setTestMode(boolean isTestMode) {
        verboseLogging = isTestMode;
    }

    @Override
    public void bindActivity(Activity activity) {
        // Opens the ad inspector for the activity; any error it reports is discarded.
        MobileAds.openAdInspector(activity, error -> {});
    }

    @Override
    public void setPrivacyConsent(boolean subjectToGdpr, Context context) {
        // The boolean goes straight through as the AppLovin user consent flag; context is not
        // used.
        AppLovinPrivacySettings.setHasUserConsent(subjectToGdpr);
    }

    @Override
    public PrilaRenConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    public void setChildDirected(Context context, boolean childDirected) {
        try {
            // The flag mutes app audio through MobileAds; any Throwable is logged instead of
            // propagated.
            MobileAds.setAppMuted(childDirected);
        } catch (Throwable e) {
            Logger.error("Admob setMute error : " + e.getMessage());
        }
    }

    @Override
    public boolean isSdkInitialized() {
        // Answers from the configuration's consent dialog state rather than the initialized flag:
        // true only when it is APPLIES.
        return getConfiguration().getConsentDialogState()
                == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }

    private Context appContext;
    private volatile boolean initialized;
    private boolean verboseLogging = false;
    private final PrilaRenConfigurationImpl configuration = new PrilaRenConfigurationImpl();
    private final ArrayList<OnSdkInitializationListener> initListeners = new ArrayList<>();
    private long initStartTime = 0;
}
