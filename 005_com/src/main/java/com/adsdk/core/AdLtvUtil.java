/*
 * Adds ad revenue to a lifetime total that is kept as a float in private SharedPreferences.
 * Whenever the rounded display form of that total changes, the new form is pushed as a user
 * property.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.config.AdSdkConfig;

import java.util.Locale;

public abstract class AdLtvUtil {
    public static void addLtv(double value) {
        // Zero and negative amounts are ignored, as is any call made before AdSdkConfig.context is
        // set.
        if (value <= 0) {
            return;
        }

        Context context = AdSdkConfig.context;
        if (context == null) return;
        SharedPreferences sp = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);

        double oldLtv = sp.getFloat("pref_key_ad_ltv", 0.0f);

        double newLtv = oldLtv + value;

        sp.edit().putFloat("pref_key_ad_ltv", (float)newLtv).apply();

        Logger.logInfo("LTV => " + newLtv);

        String oldLtvStr = formatLtv(oldLtv);
        String newLtvStr = formatLtv(newLtv);
        // The property is only resent when the display form changes: going from 3.41 to 3.47 keeps
        // "3.4" and skips the call.
        if (!oldLtvStr.equals(newLtvStr)) {
            KeywordManager.getInstance().setLtvUserProperty(context, newLtvStr);
        }
    }

    public static double getLtv(){
        Context context = AdSdkConfig.context;
        // A result of -1.0 tells callers the context is missing, which keeps it apart from the 0.0
        // default of an empty store.
        if (context == null) return -1.0;
        SharedPreferences sp = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
        return sp.getFloat("pref_key_ad_ltv", 0.0f);
    }

    public static String formatLtv(double value) {
        // Below 20 the value keeps one truncated decimal (3.47 gives "3.4"); from 20 up only the
        // truncated integer remains (25.9 gives "25").
        if (value < 20) {
            int intDoubleUsd = (int) value;
            int decimal = (int) (value * 10) % 10;
            return String.format(Locale.getDefault(), "%d.%d", intDoubleUsd, decimal);
        }

        int intDoubleUsd = (int) value;
        return String.valueOf(intDoubleUsd);
    }
}
