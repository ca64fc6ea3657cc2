/*
 * Static log helpers that write to Android's Log only while debugEnabled is set. Each message is
 * prefixed with the active mediation platform once the SDK manager reports it is initialized.
 */
package com.adsdk.core;

import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * @desciption: 广告SDK日志工具类
 */
public abstract class AdLog {
    /**
     * Global switch read by every log method. It is false by default, so nothing is logged until
     * setDebugEnabled(true) is called.
     */
    public static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean debugEnabled) {
        AdLog.debugEnabled = debugEnabled;
    }

    public static void logInfo(String msg) {
        if (debugEnabled) {
            Log.i("OxAdSdk", getLogPrefix() + msg);
        }
    }

    public static void logDebug(String msg) {
        if (debugEnabled) {
            Log.d("OxAdSdk", getLogPrefix() + msg);
        }
    }

    public static void logWarn(String msg) {
        if (debugEnabled) {
            Log.w("OxAdSdk", getLogPrefix() + msg);
        }
    }

    public static void logError(String msg) {
        if (debugEnabled) {
            Log.e("OxAdSdk", getLogPrefix() + msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            msg = getLogPrefix() + msg;
            // Unlike the other tagged variants, this one logs under the caller's tag rather than
            // OxAdSdk, while still embedding the tag in brackets.
            Log.i(tag, "[" + tag + "] " + msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            msg = getLogPrefix() + msg;
            Log.d("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            msg = getLogPrefix() + msg;
            Log.w("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    public static void logError(String tag, String msg) {
        if (debugEnabled) {
            msg = getLogPrefix() + msg;
            Log.e("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    /**
     * Returns an empty prefix before initialization or when there is no context. Mediation code 0
     * maps to MAX and 1 to AdMob; any other value gives an empty prefix.
     */
    public static String getLogPrefix() {
        if (!OxAdSdkManager.getInstance().isSdkInitialed()) {
            return "";
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return "";
        }
        int mediation = OxAdSdkManager.getInstance().getMediationPlatform(context);
        if (mediation == 0) {
            return "[Mediation: MAX], ";
        } else if (mediation == 1) {
            return "[Mediation: AdMob], ";
        } else {
            return "";
        }
    }
}
