/*
 * Stores the chosen mediation as an int under "current_mediation" in a private SharedPreferences
 * file. When nothing is stored, it falls back to the value from AdSdkConfig. Both helpers need
 * AdSdkConfig.context to be set first.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

public abstract class MediationPreferences {

    public static Mediation getCurrentMediation() {
        // The stored int becomes a Mediation again through Companion.valueOf.
        return Mediation.Companion.valueOf(
                getPreference("current_mediation", AdSdkConfig.instance.getMediation().getValue()));
    }

    public static void setCurrentMediation(Mediation mediation) {
        putPreference("current_mediation", mediation.getValue());
    }

    public static void putPreference(String name, int val) {
        SharedPreferences sharedPreferences =
                AdSdkConfig.context.getSharedPreferences("PrilaRen_switchMediation",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(name, val);
        // apply writes to disk asynchronously, but a getPreference call right after still sees the
        // new value, because the in-memory copy is updated at once.
        editor.apply();
    }

    public static int getPreference(String name, int defaultValue) {
        SharedPreferences sharedPreferences =
                AdSdkConfig.context.getSharedPreferences("PrilaRen_switchMediation",
                        Context.MODE_PRIVATE);
        return sharedPreferences.getInt(name, defaultValue);
    }
}
