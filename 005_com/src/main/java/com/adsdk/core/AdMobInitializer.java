/*
 * Starts the Google Mobile Ads SDK once per adapter instance and then replays ad work that was
 * queued before it was ready. initialize first asks MobileAds whether it already reports READY. If
 * so, it finishes at once; otherwise it calls MobileAds.initialize and finishes in that callback.
 * Both finishing paths post the queued runnables, mark MediationManager initialized and then call
 * MaxAdapter2.initialize2, so that adapter is started only after AdMob. The runnables list is
 * static and shared by addRunnable and loadAdAfterInit.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdMobInitializer extends MediationAdapter {

    public static volatile AdMobInitializer instance = null;
    /**
     * Queue of ad operations requested before initialization ends; addRunnable fills it and
     * loadAdAfterInit drains it.
     */
    public final static List<Runnable> runnables = new ArrayList<>();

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

    public AdMobInitializer() {
        super();
    }

    public void initialize(Context context) {
        // A repeated call while a start is pending or after it has finished returns here, so this
        // method never starts MobileAds twice or drains the queue a second time.
        if (state == InitState.INITIALIZING || state == InitState.INITIALIZED) {
            return;
        }
        state = InitState.INITIALIZING;
        String tag = "AdMob";
        Log.i("OxAdSdk", " (" + tag + ") start initializing...");
        try {
            // Fast path: if the SDK was already started elsewhere and its own entry reports READY,
            // there is no need to wait for a new initialize callback. Any exception in this check
            // is only printed, and the code falls through to the full start below.
            InitializationStatus status = MobileAds.getInitializationStatus();
            if (status != null) {
                Map<String, AdapterStatus> adapterStatusMap = status.getAdapterStatusMap();
                AdapterStatus adapterStatus = adapterStatusMap.get("com.google.android.gms.ads.MobileAds");
                if (AdapterStatus.State.READY == (adapterStatus != null ? adapterStatus.getInitializationState(): null)) {
                    state = InitState.INITIALIZED;
                    Log.i("OxAdSdk", " (" + tag + ") initialize completed.");
                    loadAdAfterInit();
                    MediationManager.INSTANCE.markInitialized();
                    MaxAdapter2.getInstance().initialize2(context);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MobileAds.initialize(context, initStatus -> {
            Log.i("OxAdSdk", " (" + tag + ") initialization completed.");
            // 初始化成功 执行初始化完成后待执行的广告相关操作
            loadAdAfterInit();
            if (EventTracker.INSTANCE.getEnabled()) {
                Map<String, AdapterStatus> adapterStatusMap = initStatus.getAdapterStatusMap();
                for (String adapterClass : adapterStatusMap.keySet()) {
                    AdapterStatus status = adapterStatusMap.get(adapterClass);
                    if (status != null) {
                        Log.d("OxAdSdk", String.format(
                                "Adapter name: %s, Description: %s, Latency: %d, Sate: %s",
                                adapterClass, status.getDescription(), status.getLatency(), status.getInitializationState()));
                    }
                }
            }
            // The state becomes INITIALIZED only after the queue has been posted; the posted
            // runnables themselves run later on the handler's thread.
            state = InitState.INITIALIZED;
            MediationManager.INSTANCE.markInitialized();
            MaxAdapter2.getInstance().initialize2(context);
        });
    }
    @Override
    public void showDebugger(Activity activity) {
        // Opens the Ad Inspector and only logs failures; if reading the error message throws, the
        // throwable is logged instead.
        MobileAds.openAdInspector(activity, error -> {
            if ( error != null )
            {
                try {
                    Logger.logDebug("Admob debug openAdInspector error "  + error.getMessage());
                } catch (Throwable t) {
                    Logger.logDebug("Admob debug openAdInspector error "  + t);
                }
            }
        });
    }

    public synchronized void addRunnable(Runnable runnable) {
        Logger.logDebug("addRunnable start , runnables size : " + runnables.size());
        runnables.add(runnable);
        Logger.logDebug("addRunnable end , runnables size : " + runnables.size());
    }

    /**
     * Posts every non-null queued runnable to a Handler on the calling thread's looper, so they
     * run after the current callback returns, then empties the queue. Runnables added afterwards
     * stay queued until this method runs again.
     */
    public final synchronized void loadAdAfterInit() {
        Logger.logDebug("loadAdAfterInit start, runnables size : " + runnables.size());
        if (!runnables.isEmpty()) {
            Handler handler = new Handler();
            for (int i = 0; i < runnables.size(); i++) {
                Runnable runnable = runnables.get(i);
                if (runnable != null) {
                    handler.post(runnable);
                }
            }
        }
        runnables.clear();
        Logger.logDebug("loadAdAfterInit end , runnables size : " + runnables.size());
    }
}
