/*
 * Gives the SDK static logging that writes to android.util.Log only while enabled is true,
 * prefixing each message with a mediation label once the SDK is initialised. The one-argument
 * methods log under the tag OxAdSdk. The two-argument methods put the given tag in brackets ahead
 * of the message, and all of them except info still use OxAdSdk as the Android tag. log, d and
 * logError simply forward to debug or error.
 */
package com.adsdk.core;

import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.Objects;

public abstract class Logger {

    /**
     * Off by default, so nothing is written until setEnabled(true). While it is off, getPrefix is
     * never called, so logging makes no OxAdSdkManager calls.
     */
    public static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i("OxAdSdk", getPrefix() + msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d("OxAdSdk", getPrefix() + msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w("OxAdSdk", getPrefix() + msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e("OxAdSdk", getPrefix() + msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            msg = getPrefix() + msg;
            // Unlike the other tagged methods, info uses the caller's tag as the Android log tag
            // as well.
            Log.i(tag, "[" + tag + "] " + msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            msg = getPrefix() + msg;
            Log.d("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            msg = getPrefix() + msg;
            Log.w("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            msg = getPrefix() + msg;
            Log.e("OxAdSdk", "[" + tag + "] " + msg);
        }
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logError(String msg) {
        error(msg);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static String getPrefix() {
        // Before the SDK is initialised the prefix is empty, so early messages carry no label.
        if (!OxAdSdkManager.getInstance().isSdkInitialed()) {
            return "";
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) return "";
        String platform = OxAdSdkManager.getInstance().getMediationPlatform(context);
        // Objects.equals tolerates a null platform, and any platform other than the two matched
        // strings gets no label.
        if (Objects.equals(platform, "max")) {
            return "[Mediation: MAX], ";
        } else if (Objects.equals(platform, "admob")) {
            return "[Mediation: AdMob], ";
        }
        return "";
    }

}
