/*
 * Keeps a running total of ad revenue in app-private SharedPreferences and returns it either raw
 * or as a display string. addLtv adds each positive amount and stores the sum as a float. It
 * pushes the formatted string to KeywordsAndUserPropertiesManager only when that string changes;
 * formatLtv sets that step size, and getLtv reads the stored total back.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.util.Locale;

/**
 * 广告LTV追踪计算
 */

public abstract class AdLtvTracker {

    /**
     * 累积广告LTV价值
     */
    public static void addLtv(double ltv) {
        if (ltv <= 0) {
            return;
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
        double cache = sharedPreferences.getFloat("pref_key_ad_ltv", 0f);
        double d = cache + ltv;
        sharedPreferences.edit().putFloat("pref_key_ad_ltv", (float) d).apply();
        Logger.debug("LTV => " + d);
        String oldLtvStr = formatLtv(cache);
        String newLtvStr = formatLtv(d);
        // Comparing the formatted strings means the property is only updated when a display step
        // is crossed: with 3.45 stored and 0.1 added, "3.4" becomes "3.5" and is sent, while
        // adding 0.01 keeps "3.4" and sends nothing.
        if (!oldLtvStr.equals(newLtvStr)) {
            KeywordsAndUserPropertiesManager.getInstance().setPropLtAdValue(newLtvStr);
        }
    }

    /**
     * 获取广告LTV
     */
    public static double getLtv() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) return -1;
        SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
        return sharedPreferences.getFloat("pref_key_ad_ltv", 0f);
    }

    /**
     * 小于20时保留一位小数（截断），否则只取整数部分
     */
    public static String formatLtv(double ltv) {
        if (ltv < 20) {
            int base = (int) ltv;
            // The value is truncated, not rounded: 3.47 gives base 3 and (int) 34.7 % 10 = 4, so
            // "3.4"; 25.9 takes the other branch and gives "25".
            int x = (int) (ltv * 10) % 10;
            return String.format(Locale.getDefault(), "%d.%d", base, x);
        } else {
            return String.valueOf((int) ltv);
        }
    }

}
