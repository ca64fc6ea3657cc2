/*
 * Debug logging controlled by one static switch, debugEnabled, which starts false, so nothing
 * reaches Logcat until setEnabled(true) is called. All messages share the tag "OxAdSdk"; the
 * tagged variants keep that tag and put their own tag inside the message text. Two helpers dump
 * load failures from AppLovin MAX and Google Mobile Ads, with per-network waterfall details, and
 * every line they write goes through logDebug.
 */
package com.adsdk.core;

import android.util.Log;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;

import java.util.List;

public abstract class Logger {
    private static final String TAG = "OxAdSdk";

    /**
     * The field is public and static, so it can also be assigned directly; setEnabled writes the
     * same field.
     */
    public static boolean debugEnabled = false;

    public static void setEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void logInfo(String message) {
        if (debugEnabled) {
            Log.i(TAG, message);
        }
    }

    public static void logDebug(String message) {
        if (debugEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void logWarn(String message) {
        if (debugEnabled) {
            Log.w(TAG, message);
        }
    }

    public static void logError(String message) {
        if (debugEnabled) {
            Log.e(TAG, message);
        }
    }

    // Tagged variants prefix the message with "[tag] "
    public static void logDebug(String tag, String message) {
        if (debugEnabled) {
            Log.d(TAG, "[" + tag + "] " + message);
        }
    }

    public static void logWarn(String tag, String message) {
        if (debugEnabled) {
            Log.w(TAG, "[" + tag + "] " + message);
        }
    }

    public static void logError(String tag, String message) {
        if (debugEnabled) {
            Log.e(TAG, "[" + tag + "] " + message);
        }
    }

    /**
     * The whole dump sits in a try that catches Throwable, so an exception while reading the error
     * produces one more debug line and does not propagate into the caller's load callback.
     */
    public static void logMaxLoadFailure(MaxError maxError) {
        try {
            logDebug("Max LoadFail Code: " + maxError.getCode() + " Msg: " + maxError.getMessage());
            MaxAdWaterfallInfo info = maxError.getWaterfall();
            // Without waterfall info, only the code and message line is logged.
            if (info == null) {
                return;
            }
            logDebug(
                    "Waterfall Name: " + info.getName() + " and Test Name: " + info.getTestName());
            logDebug("Waterfall latency was: " + info.getLatencyMillis() + " milliseconds");
            // The untyped result is cast to a typed List; each network response adds one line with
            // its network, latency, credentials and error.
            for (MaxNetworkResponseInfo networkResponse : (List<MaxNetworkResponseInfo>) info.getNetworkResponses()) {
                logDebug("Network -> "
                        + networkResponse.getMediatedNetwork()
                        + "...latency: "
                        + networkResponse.getLatencyMillis()
                        + "...credentials: "
                        + networkResponse.getCredentials()
                        + " milliseconds"
                        + "...error: "
                        + networkResponse.getError());
            }
        } catch (Throwable throwable) {
            logDebug("logMaxLoadFailInfo error" + throwable.getMessage());
        }
    }

    public static void logAdmobLoadFailure(LoadAdError loadAdError) {
        try {
            logDebug("Admob LoadFail Code: " + loadAdError.getCode() + " Msg: " + loadAdError.getMessage());
            ResponseInfo admobInfo = loadAdError.getResponseInfo();
            // As in the MAX helper, without ResponseInfo only the code and message are logged.
            if (admobInfo == null) {
                return;
            }
            logDebug("Waterfall Name: " + admobInfo.getMediationAdapterClassName()
                    + " and Response Id: " + admobInfo.getResponseId());
            logDebug("Waterfall Response Extras was: " + admobInfo.getResponseExtras());
            // Each adapter response adds one line; any exception while building these lines ends
            // the loop and is reported by the catch below.
            for (AdapterResponseInfo networkResponse : (List<AdapterResponseInfo>) admobInfo.getAdapterResponses()) {
                logDebug("Network -> "
                        + networkResponse.getAdapterClassName()
                        + "...latency: "
                        + networkResponse.getLatencyMillis()
                        + "...credentials: "
                        + networkResponse.getCredentials()
                        + " milliseconds"
                        + "...error: "
                        + networkResponse.getAdError().toString());
            }
        } catch (Throwable throwable) {
            // The exception message is appended directly after the label, with no separator.
            logDebug("logAdmobLoadFailInfo error" + throwable.getMessage());
        }
    }
}
