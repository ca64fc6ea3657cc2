/*
 * Initializes the Google Mobile Ads SDK through a lazily created singleton. Completion listeners
 * are queued until initialization finishes, then notified once, after which local ad restrictions
 * are loaded and the startup time is tracked. If the SDK already reports itself ready, the
 * listeners are released at once without calling initialize again. The remaining methods forward
 * debug, mute, inspector and consent settings to the ad libraries and expose a shared
 * configuration object.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.Map;

/**
 * @desciption: AdMobSDK 初始化接口实现类
 */
public class AdMobSdk implements PrilaRenFacade {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    public volatile static AdMobSdk instance;
    public boolean debugEnabled = false;
    public final PrilaRenConfigurationImpl sdkConfiguration = new PrilaRenConfigurationImpl();
    public final ArrayList<OnSdkInitializationListener> initListeners = new ArrayList<>();
    public Context appContext;
    public long initStartTime = 0L;
    /**
     * Volatile because it is written from the initialization callback and read through
     * isSdkInitialed, possibly on other threads.
     */
    public volatile boolean initialized;

    public static AdMobSdk getInstance() {
        if (null == instance) {
            synchronized (AdMobSdk.class) {
                if (null == instance) {
                    instance = new AdMobSdk();
                }
            }
        }
        return instance;
    }

    @Override
    public void initialize(Context context, OnSdkInitializationListener listener) {
        // Keep the application context
        appContext = context.getApplicationContext();

        String mediationName = "AdMob";

        // This only short-circuits when a listener is given. A repeat call with a null listener
        // falls through and starts initialization again.
        if (isSdkInitialed() && listener != null) {
            listener.onInitializationComplete();
            return;
        }
        Log.i("OxAdSdk", getSdkVersion() + " (" + mediationName + ") is initializing...");
        initStartTime = System.currentTimeMillis();
        // Reset before the status check, so isSdkInitialed reports false until one of the two
        // completion paths below sets it.
        initialized = false;
        // Listeners accumulate across calls that arrive before completion. Each is notified once,
        // and then the list is cleared.
        if (listener != null) initListeners.add(listener);

        // Check initialization status
        try {
            // Fast path: if the MobileAds adapter already reports READY, completion happens
            // synchronously. Any exception here is swallowed and the normal initialize path runs.
            InitializationStatus initStatus = MobileAds.getInitializationStatus();
            if (initStatus != null) {
                AdapterStatus adapterStatus = initStatus.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
                AdapterStatus.State adapterStatusState = adapterStatus != null ? adapterStatus.getInitializationState() : null;
                if (AdapterStatus.State.READY == adapterStatusState) {
                    initialized = true;
                    Log.i("OxAdSdk", getSdkVersion() + " (" + mediationName + ") initialization completed.");
                    // Execute listener callback
                    for (OnSdkInitializationListener listener2 : initListeners) {
                        if (listener2 != null) {
                            listener2.onInitializationComplete();
                        }
                    }
                    initListeners.clear();
                    // Handle local restrict settings
                    SdkContext.adRestrictManager.loadLocalRestrict(context);
                    // Returning here skips MobileAds.initialize and the init-time event, which is
                    // tracked only on the asynchronous path.
                    return;
                }
            }

        } catch (Exception e) {
            // ignore
        }

        MobileAds.initialize(context, initStatus -> {
            initialized = true;
            Log.i("OxAdSdk", getSdkVersion() + " (" + mediationName + ") initialization completed.");
            // Per-adapter status is dumped only when this instance's debug flag is set,
            // independent of AdLog's flag.
            if (debugEnabled) {
                Map<String, AdapterStatus> statusMap = initStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    if (status != null) {
                        Log.d("OxAdSdk", String.format("Adapter name: %s, Description: %s, Latency: %d, Sate: %s",
                                adapterClass, status.getDescription(), status.getLatency(), status.getInitializationState()));
                    }
                }
            }
            // Execute listener callback
            for (OnSdkInitializationListener listener2 : initListeners) {
                if (listener2 != null) {
                    listener2.onInitializationComplete();
                }
            }
            initListeners.clear();
            // Handle local restrict settings
            SdkContext.adRestrictManager.loadLocalRestrict(context);
            // Track initialization time
            long initCost = System.currentTimeMillis() - initStartTime;
            // Elapsed time is measured from initStartTime, which is set before the status check.
            // For example, a start at 1000 ms and a callback at 1450 ms gives 450.
            AdEventUtil.trackInitSdkEvent(context, initCost, AppUtils.isWebViewInstalled(context));
        });
    }

    @Override
    public boolean isSdkInitialed() {
        return initialized;
    }

    @Override
    public void enableDebug(boolean enabled) {
        debugEnabled = enabled;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        MobileAds.openAdInspector(activity, error -> {

        });
    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context ctx) {
        // Consent is passed to AppLovin's privacy settings rather than to MobileAds.
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public void setMute(Context ctx, boolean muted) {
        // Any Throwable from setAppMuted is caught and logged as a warning, so muting never
        // propagates an error to the caller.
        try {
            MobileAds.setAppMuted(muted);
        } catch (Throwable th) {
            AdLog.logWarn("Admob setMute error : " + th.getMessage());
        }
    }

    @Override
    public boolean shouldShowConsentDialog() {
        // True only when the configuration's consent dialog state is APPLIES.
        return getSdkConfiguration().getConsentDialogState() == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }
}
