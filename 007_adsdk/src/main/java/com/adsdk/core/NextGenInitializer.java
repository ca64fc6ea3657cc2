/*
 * Starts the Google next-gen mobile ads SDK once and then chains into MaxSdkInitializer. The
 * shared state field keeps calls made while starting or after finishing from doing anything. If
 * the SDK already reports its MobileAds adapter as COMPLETE, the work finishes on the calling
 * thread. Otherwise MobileAds.initialize is started on a single-thread executor with the
 * configured app id. Both paths report the start time, mark NextGen and SdkInitializer as
 * initialized, clear the NextGen listeners and then start Max.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.google.android.libraries.ads.mobile.sdk.MobileAds;
import com.google.android.libraries.ads.mobile.sdk.common.AdInspectorError;
import com.google.android.libraries.ads.mobile.sdk.common.OnAdInspectorClosedListener;
import com.google.android.libraries.ads.mobile.sdk.initialization.AdapterStatus;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;
import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationStatus;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NextGenInitializer extends SdkComponent {

    public volatile long initStartTime;
    public final StatusHolder adUnitIds = new StatusHolder();

    public void initialize(Context context) {
        if (state == InitState.INITIALIZING || state == InitState.INITIALIZED) {
            return;
        }

        state = InitState.INITIALIZING;
        // Recorded here so that reportInitNextGen can measure the time from this point, on either
        // completion path.
        initStartTime = System.currentTimeMillis();

        String mediationName = "NextGen";
        Log.i("OxAdSdk", " (" + mediationName + ") start initializing...");

        // Any exception while querying the existing status is printed, and the code falls through
        // to a full initialization.
        try {
            InitializationStatus status = MobileAds.getInitializationStatus();
            if (status != null) {
                AdapterStatus adapterStatus = status.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
                // Already initialized elsewhere: finish without starting a second initialization
                if (adapterStatus != null && AdapterStatus.InitializationState.COMPLETE == adapterStatus.getInitializationState()) {
                    AdEventReporter.reportInitNextGen(initStartTime);
                    state = InitState.INITIALIZED;
                    Log.i("OxAdSdk", " (" + mediationName + ") initialize completed.");
                    SdkInitializer.INSTANCE.clearMediationListeners(Mediation.NextGen);
                    SdkInitializer.INSTANCE.markInitialized();
                    MaxSdkInitializer.getInstance().initialize(context);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String admobAppId = AdSdkConfig.INSTANCE.getAdmobAppId();
        if (!TextUtils.isEmpty(admobAppId)) {
            // A new executor is created for each call. Shutting it down after initialize returns
            // lets the thread end once the task has finished.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                MobileAds.initialize(context, new InitializationConfig.Builder(admobAppId).build(), initializationStatus -> {
                    AdEventReporter.reportInitNextGen(initStartTime);
                    Log.i("OxAdSdk", " (" + mediationName + ") initialization completed.");
                    // The per-adapter status dump is logged only when the dispatcher is enabled.
                    if (AdEventDispatcher.INSTANCE.isEnabled()) {
                        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                        for (String adapterClass : statusMap.keySet()) {
                            AdapterStatus status2 = statusMap.get(adapterClass);
                            if (status2 != null) {
                                String description = status2.getDescription();
                                Integer latency = status2.getLatency();
                                AdapterStatus.InitializationState initState = status2.getInitializationState();
                                Log.d("OxAdSdk", String.format("Adapter name: %s, Description: %s, Latency: %d, Sate: %s", adapterClass, description, latency, initState));
                            }
                        }
                    }

                    state = InitState.INITIALIZED;
                    SdkInitializer.INSTANCE.clearMediationListeners(Mediation.NextGen);
                    SdkInitializer.INSTANCE.markInitialized();

                    // Posted to the main looper so that Max initialization runs on the main
                    // thread, whichever thread delivers this completion.
                    new Handler(Looper.getMainLooper()).post(() -> MaxSdkInitializer.getInstance().initialize(context));
                });

                executor.shutdown();
            });
        } else {
            // A null or empty app id is thrown to the caller immediately and is not reported
            // through a callback.
            throw new IllegalStateException("Admob APP ID is empty, please configure it in the AndroidManifest.xml");
        }
    }

    /**
     * Volatile, so that the double-checked locking in getInstance never returns an instance that
     * is only partly built.
     */
    public static volatile NextGenInitializer instance;

    public static NextGenInitializer getInstance() {
        if (instance == null) {
            synchronized (NextGenInitializer.class) {
                if (instance == null) {
                    instance = new NextGenInitializer();
                }
            }
        }
        return instance;
    }

    @Override
    public void openAdInspector(Activity activity) {
        // Only an INTERNAL_ERROR is logged when the inspector closes. A null error or any other
        // code is ignored, and anything thrown while checking is caught so that the listener never
        // throws.
        MobileAds.openAdInspector(new OnAdInspectorClosedListener() {
            @Override
            public void onAdInspectorClosed(AdInspectorError adInspectorError) {
                try {
                    if (adInspectorError != null && adInspectorError.getCode() == AdInspectorError.ErrorCode.INTERNAL_ERROR) {
                        AdLog.debug("Admob debug openAdInspector error " + adInspectorError.getMessage());
                    }
                } catch (Throwable ex) {
                    AdLog.debug("Admob debug openAdInspector error " + ex);
                }
            }
        });
    }

}
