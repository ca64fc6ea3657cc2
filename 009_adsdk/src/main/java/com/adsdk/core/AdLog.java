/*
 * Gates all SDK logging on the static enabled flag, which starts false, so nothing reaches logcat
 * until setEnabled(true). Every message carries the mediation label from getPrefix.
 */
package com.adsdk.core;

import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.Objects;

public abstract class AdLog {
    public static boolean enabled = false;

    public static void setEnabled(boolean v) {
        enabled = v;
    }

    public static void info(String msg) {
        if (enabled) Log.i("OxAdSdk", getPrefix() + msg);
    }

    public static void debug(String msg) {
        if (enabled) Log.d("OxAdSdk", getPrefix() + msg);
    }

    public static void warn(String msg) {
        if (enabled) Log.w("OxAdSdk", getPrefix() + msg);
    }

    public static void error(String msg) {
        if (enabled) Log.e("OxAdSdk", getPrefix() + msg);
    }

    /**
     * Unlike the other tagged variants, this one uses the caller's tag as the logcat tag as well
     * as inside the text; the others always log under "OxAdSdk".
     */
    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, "[" + tag + "] " + getPrefix() + msg);
    }

    public static void debug(String tag, String msg) {
        if (enabled) Log.d("OxAdSdk", "[" + tag + "] " + getPrefix() + msg);
    }

    public static void warn(String tag, String msg) {
        if (enabled) Log.w("OxAdSdk", "[" + tag + "] " + getPrefix() + msg);
    }

    public static void error(String tag, String msg) {
        if (enabled) Log.e("OxAdSdk", "[" + tag + "] " + getPrefix() + msg);
    }

    /**
     * Returns an empty prefix until the SDK manager reports initialization and holds a context, so
     * early messages stay unlabelled. Only the platform values "max" and "admob" produce a label;
     * any other value gives an empty prefix.
     */
    public static String getPrefix() {
        if (!OxAdSdkManager.getInstance().isSdkInitialed()) return "";
        String platform;
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) return "";

        platform = OxAdSdkManager.getInstance().getMediationPlatform(context);
        if (Objects.equals(platform, "max")) {
            return "[Mediation: MAX], ";
        } else if (Objects.equals(platform, "admob")) {
            return "[Mediation: AdMob], ";
        }
        return "";
    }
}
