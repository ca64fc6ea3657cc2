/*
 * Keeps one process-wide SharedPreferences handle for the "AdSdkCommon" file and stores the chosen
 * GDPR tool under "gdpr_tool". initPreferences must run before saveGdprTool, which silently does
 * nothing until the handle exists.
 */
package com.adsdk.android.ads.gdpr;

import android.content.Context;
import android.content.SharedPreferences;

public final class GdprPreferences {
    public static final GdprPreferences INSTANCE = new GdprPreferences();

    public static SharedPreferences preferences;

    public final void initPreferences(Context context) {
        // Opens the file only on the first call with a non-null context, so later calls keep the
        // handle that is already open.
        if (context == null || preferences != null) {
            return;
        }
        preferences = context.getSharedPreferences("AdSdkCommon", Context.MODE_PRIVATE);
    }

    public final void saveGdprTool(GDPRTool gdprTool) {
        SharedPreferences shared = preferences;
        if (shared == null) {
            return;
        }
        SharedPreferences.Editor editor = shared.edit();
        if (editor == null) {
            return;
        }
        // A null tool is stored as -1. apply() writes the value asynchronously.
        SharedPreferences.Editor putInt = editor.putInt("gdpr_tool", gdprTool != null ? gdprTool.getValue() : -1);
        if (putInt == null) {
            return;
        }
        putInt.apply();
    }

}
