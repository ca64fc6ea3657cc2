/*
 * Wraps Google Mobile Ads start-up behind the SdkApi contract as a process-wide singleton.
 * initialize queues the caller's listener. It then either finds the MobileAds adapter already
 * READY and completes at once, or calls MobileAds.initialize and completes in its callback. Both
 * completion paths set initialized, notify and clear every queued listener, and attach the context
 * to ConsentManager. initialized, listeners and startTime are shared between the call and the
 * asynchronous callback, so isSdkInitialed reports false from the start of a fresh initialization
 * until one of those paths finishes.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Map;

public class AdMobInitializer implements SdkApi {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile AdMobInitializer instance;
    public boolean debugEnabled = false;
    public volatile boolean initialized;
    public final PrilaRenConfigurationImpl configuration = new PrilaRenConfigurationImpl();
    /**
     * Listeners waiting for the current initialization; the list is drained and cleared when it
     * completes, so each one is called at most once per completion.
     */
    public final ArrayList<OnSdkInitializationListener> listeners = new ArrayList<>();
    public Context appContext;


    /**
     * Double-checked: the unlocked test skips the lock once the instance exists, and the second
     * test inside the lock stops two racing threads from each creating one.
     */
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

    /**
     * Set just before MobileAds.initialize runs, so the callback can report the elapsed
     * milliseconds in the init event.
     */
    public long startTime = 0;

    @Override
    public void initialize(@NonNull Context context, @Nullable OnSdkInitializationListener listener) {
        appContext = context.getApplicationContext();
        String adapterStr = "AdMob";
        AdEventUtil.trackStartInitSdkEvent(context, isSdkInitialed(), System.identityHashCode(context), context.toString());
        // Only the already-initialized case with a non-null listener returns early; with a null
        // listener the method goes on and resets initialized to false below.
        if (isSdkInitialed() && listener != null) {
            listener.onInitializationComplete();
            return;
        }
        Log.i("OxAdSdk", getSdkVersion() + " (" + adapterStr + ") is initializing...");
        startTime = System.currentTimeMillis();
        initialized = false;
        if (listener != null) {
            listeners.add(listener);
        }
        try {
            // Fast path: if MobileAds already reports its own entry as READY, no second initialize
            // call is made. Any exception here is swallowed and falls through to a normal
            // initialize.
            InitializationStatus initializationStatus = MobileAds.getInitializationStatus();
            if (initializationStatus != null) {
                AdapterStatus adapterStatus = initializationStatus.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
                if (adapterStatus != null && AdapterStatus.State.READY == adapterStatus.getInitializationState()) {
                    // The adapters have already been initialized.
                    initialized = true;
                    Log.i("OxAdSdk", getSdkVersion() + " (" + adapterStr + ") initialization completed.");
                    for (OnSdkInitializationListener listener1 : listeners) {
                        if (listener1 != null) {
                            listener1.onInitializationComplete();
                        }
                    }
                    listeners.clear();
                    ConsentManager.INSTANCE.attachContext(context);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        // Runs once MobileAds finishes: it completes the queued listeners, attaches consent, and
        // tracks the time elapsed since startTime together with whether WebView is installed.
        MobileAds.initialize(context, initializationStatus -> {
            initialized = true;
            Log.i("OxAdSdk", getSdkVersion() + " (" + adapterStr + ") initialization completed.");
            // Each adapter's name, description, latency and state are logged only when
            // enableDebug(true) was called beforehand.
            if (debugEnabled) {
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    if (status != null) {
                        Log.d("OxAdSdk", String.format("Adapter name: %s, Description: %s, Latency: %d, Sate: %s", adapterClass, status.getDescription(), status.getLatency(), status.getInitializationState()));
                    }
                }
            }
            for (OnSdkInitializationListener listener1 : listeners) {
                if (listener1 != null) {
                    listener1.onInitializationComplete();
                }
            }
            listeners.clear();
            ConsentManager.INSTANCE.attachContext(context);
            AdEventUtil.trackInitSdkEvent(context, System.currentTimeMillis() - startTime, AppUtils.isWebViewInstalled(context), System.identityHashCode(context), context.toString());
        });
    }

    @Override
    public boolean isSdkInitialed() {
        return initialized;
    }

    @Override
    public void enableDebug(boolean isDebug) {
        debugEnabled = isDebug;
    }

    @Override
    public void showMediationDebugger(@NonNull Activity context) {
        // The inspector's close result, including any error it carries, is ignored.
        OnAdInspectorClosedListener callback = adInspectorError -> {
        };
        MobileAds.openAdInspector(context, callback);
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        // Forwards only the flag to AppLovin's privacy settings; the context argument is not read.
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @NonNull
    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        return configuration;
    }

    @Override
    public void setMute(Context context, boolean isMute) {
        // Catches Throwable, not just Exception, so a failure from MobileAds is logged instead of
        // reaching the caller.
        try {
            MobileAds.setAppMuted(isMute);
        } catch (Throwable e) {
            AdLog.error("Admob setMute error : " + e.getMessage());
        }
    }

    @Override
    public boolean shouldShowConsentDialog() {
        // True only when the stored configuration's consent dialog state is APPLIES; every other
        // state gives false.
        return getSdkConfiguration().getConsentDialogState() == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }
}
