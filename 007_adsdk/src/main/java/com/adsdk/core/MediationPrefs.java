/*
 * Saves the chosen mediation as an int in private SharedPreferences and reads it back. The default
 * comes from AdSdkConfig's mediation, and AdSdkConfig.context must be set before any call.
 */
package com.adsdk.core;

import android.content.SharedPreferences;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;

public abstract class MediationPrefs {

    public static Mediation getCurrentMediation() {
        // Falls back to the configured mediation's value when nothing has been saved yet.
        return Mediation.Companion.valueOf(loadPreferenceInt("current_mediation", AdSdkConfig.INSTANCE.getMediation().getValue()));
    }

    public static void setCurrentMediation(Mediation mediation) {
        savePreferenceInt("current_mediation", mediation.getValue());
    }

    public static void savePreferenceInt(String str, int i) {
        SharedPreferences.Editor editorEdit = AdSdkConfig.context.getSharedPreferences("PrilaRen_switchMediation", 0).edit();
        editorEdit.putInt(str, i);
        // apply writes to disk asynchronously, although the in-memory preferences are updated at
        // once for later reads.
        editorEdit.apply();
    }

    public static int loadPreferenceInt(String str, int i) {
        return AdSdkConfig.context.getSharedPreferences("PrilaRen_switchMediation", 0).getInt(str, i);
    }
}
