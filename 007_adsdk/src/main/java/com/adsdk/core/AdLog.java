/*
 * Static logging front for the SDK: each method writes to Android Log under one fixed tag only
 * while enabled is true, and the tagged variants prefix the message with the caller's tag in
 * brackets. The two load-failure helpers print a mediation error's code and message, then its
 * waterfall or response details and one line per network response.
 */
package com.adsdk.core;

import android.util.Log;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.AdSourceResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

public abstract class AdLog {
    private static final String TAG = "OxAdSdk";
    /**
     * Off by default, so nothing is written until setEnabled(true) is called.
     */
    public static boolean enabled = false;

    public static void setEnabled(boolean isDebug) {
        AdLog.enabled = isDebug;
    }

    public static void info(String message) {
        if (enabled) {
            Log.i(TAG, message);
        }
    }

    public static void debug(String message) {
        if (enabled) {
            Log.d(TAG, message);
        }
    }

    public static void warn(String message) {
        if (enabled) {
            Log.w(TAG, message);
        }
    }

    public static void error(String message) {
        if (enabled) {
            Log.e(TAG, message);
        }
    }

    public static void debugTagged(String tag, String message) {
        if (enabled) {
            // For example debugTagged("OxAdHelper", "x") writes "[OxAdHelper] x" under the shared
            // OxAdSdk tag.
            Log.d(TAG, "[" + tag + "] " + message);
        }
    }

    public static void warnTagged(String tag, String message) {
        if (enabled) {
            Log.w(TAG, "[" + tag + "] " + message);
        }
    }

    public static void errorTagged(String tag, String message) {
        if (enabled) {
            Log.e(TAG, "[" + tag + "] " + message);
        }
    }


    public static void logMaxLoadFail(MaxError error) {
        // Any Throwable, including one from a null error, is caught and logged here, so a broken
        // error object never reaches the caller.
        try {
            AdLog.debug("Max LoadFail Code: " + error.getCode() + " Msg: " + error.getMessage());
            MaxAdWaterfallInfo waterfallInfo = error.getWaterfall();
            // Without waterfall data only the code and message line is written.
            if (waterfallInfo == null) {
                return;
            }

            // Waterfall
            AdLog.debug("Waterfall Name: " + waterfallInfo.getName() + " and Test Name: " + waterfallInfo.getTestName());
            AdLog.debug("Waterfall latency was: " + waterfallInfo.getLatencyMillis() + " milliseconds");

            // Networks under this waterfall
            for (MaxNetworkResponseInfo networkInfo : waterfallInfo.getNetworkResponses()) {
                // The waterfall is walked and strings built even when logging is off, since only
                // debug itself checks enabled.
                AdLog.debug("Network -> " + networkInfo.getMediatedNetwork() +
                        "...latency: " + networkInfo.getLatencyMillis() +
                        "...credentials: " + networkInfo.getCredentials() + " milliseconds" +
                        "...error: " + networkInfo.getError());
            }
        } catch (Throwable throwable) {
            AdLog.debug("logMaxLoadFailInfo error" + throwable.getMessage());
        }
    }


    public static void logAdmobLoadFail(LoadAdError loadAdError) {
        // Same pattern for the Google ads LoadAdError: a missing ResponseInfo stops after the code
        // line, and any Throwable is caught and logged.
        try {
            AdLog.debug("Admob LoadFail Code: " + loadAdError.getCode() + " Msg: " + loadAdError.getMessage());
            ResponseInfo responseInfo = loadAdError.getResponseInfo();
            if (responseInfo == null) {
                return;
            }

            // Waterfall
            AdLog.debug("Waterfall Name: " + responseInfo.getAdapterClassName() + " and Response Id: " + responseInfo.getResponseId());
            AdLog.debug("Waterfall Response Extras was: " + responseInfo.getResponseExtras());

            // Networks under this waterfall
            for (AdSourceResponseInfo networkInfo : responseInfo.getAdSourceResponses()) {
                AdLog.debug("Network -> " + networkInfo.getAdapterClassName() +
                        "...latency: " + networkInfo.getLatencyMillis() +
                        "...credentials: " + networkInfo.getCredentials() + " milliseconds" +
                        "...error: " + networkInfo.getAdError().toString());
            }
        } catch (Throwable throwable) {
            AdLog.debug("logAdmobLoadFailInfo error" + throwable.getMessage());
        }
    }
}
