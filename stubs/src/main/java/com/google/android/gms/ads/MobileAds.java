// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** SDK entry point: initialization, global settings, and the switches tests use. */
public final class MobileAds {
    /** Key of the SDK's own entry in the adapter status map. */
    public static final String ADAPTER_NAME = "com.google.android.gms.ads.MobileAds";

    /** Test switch: when set, every load of a non-empty ad unit id fails with this error. */
    public static volatile LoadAdError loadErrorToReport;
    /** Test switch: when set, every show fails with this error. */
    public static volatile AdError showErrorToReport;
    /** Revenue given to each newly filled ad (the ad keeps its own copy in public fields). */
    public static volatile long fillValueMicros = 1000L;
    public static volatile String fillCurrencyCode = "USD";
    public static volatile int fillPrecisionType = 3;
    /** Adapter class name reported in the response info of filled ads. */
    public static volatile String fillAdapterClassName = ADAPTER_NAME;

    private static volatile InitializationStatus initializationStatus;
    private static volatile boolean appMuted;

    private MobileAds() {
    }

    /** Reports completion on the main looper with the SDK entry READY. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final long start = SystemClock.elapsedRealtime();
        if (initializationStatus == null) {
            initializationStatus = statusOf(AdapterStatus.State.NOT_READY, "Initializing.", 0);
        }
        StandInAds.post(() -> {
            // Only the SDK's own entry is reported, while the real SDK also lists each mediation
            // adapter it finds.
            InitializationStatus done = statusOf(AdapterStatus.State.READY, "Initialized.",
                    (int) (SystemClock.elapsedRealtime() - start));
            initializationStatus = done;
            if (listener != null) {
                listener.onInitializationComplete(done);
            }
        });
    }

    /** Null before initialize is called. */
    public static InitializationStatus getInitializationStatus() {
        return initializationStatus;
    }

    public static void openAdInspector(Context context, OnAdInspectorClosedListener listener) {
        // Nothing is displayed: the listener is told on the next main-looper turn that the
        // inspector closed without error.
        StandInAds.post(() -> {
            if (listener != null) {
                listener.onAdInspectorClosed(null);
            }
        });
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }

    public static boolean isAppMuted() {
        return appMuted;
    }

    public static VersionInfo getVersion() {
        // Always 1.0.0, while the real getVersion reports the version of the SDK in use.
        return new VersionInfo(1, 0, 0);
    }

    /** Test helper: forgets initialization and restores the default switches. */
    public static void resetStandIn() {
        initializationStatus = null;
        appMuted = false;
        loadErrorToReport = null;
        showErrorToReport = null;
        fillValueMicros = 1000L;
        fillCurrencyCode = "USD";
        fillPrecisionType = 3;
        fillAdapterClassName = ADAPTER_NAME;
    }

    private static InitializationStatus statusOf(AdapterStatus.State state, String description, int latency) {
        Map<String, AdapterStatus> map = new HashMap<>();
        map.put(ADAPTER_NAME, new AdapterStatus(state, description, latency));
        return new InitializationStatus(Collections.unmodifiableMap(map));
    }
}
