/*
 * Stores the chosen GDPR tool as an int in a private SharedPreferences file that initPrefs opens
 * lazily. saveGdprTool does nothing until initPrefs has run with a non-null context.
 */
package com.adsdk.android.ads.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

public final class GdprPrefs {

    public static final GdprPrefs instance = new GdprPrefs();

    public static SharedPreferences prefs;

    public final void initPrefs(Context context) {
        if (context != null && prefs == null) {
            // The handle is static and set only once, so later calls with a different context keep
            // the first file handle.
            prefs = context.getSharedPreferences("AdSdkCommon", Context.MODE_PRIVATE);
        }
    }

    public final void saveGdprTool(GDPRTool gdprTool) {
        SharedPreferences sharedPreferences = prefs;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                String key = "gdpr_tool";
                // A null tool is stored as -1.
                int value = gdprTool != null ? gdprTool.getValue() : -1;
                editor = editor.putInt(key, value);
                if (editor != null) {
                    editor.apply();
                }
            }
        }
    }
}
