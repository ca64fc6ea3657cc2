/*
 * Keeps a running total of ad revenue in a private SharedPreferences file. It tells
 * KeywordsAndUserPropertiesManager about the total only when it crosses into a new formatted
 * bucket.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.util.Locale;

public abstract class LtvTracker {

    /**
     * 累计广告收益，只累加大于 0 的值
     *
     * @param value ltv
     */
    public static void trackLtv(double value) {
        if (value <= 0) {
            return;
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
        double localLtv = sp.getFloat("pref_key_ad_ltv", 0);
        double newLtv = localLtv + value;
        // The total is stored as a float, so each addition rounds it to float precision; apply
        // writes the change in the background.
        sp.edit().putFloat("pref_key_ad_ltv", (float) newLtv).apply();
        AdLog.info("LTV => " + newLtv);
        String ltvLeveLOld = formatLtv(localLtv);
        String ltvLeveLNew = formatLtv(newLtv);

        if (!ltvLeveLOld.equals(ltvLeveLNew)) {
            KeywordsAndUserPropertiesManager.getInstance().setPropLtAdValue(ltvLeveLNew);
        }
    }

    // 获取累计广告收益，无 Context 时返回 -1
    public static double getLtv() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return -1;
        }
        SharedPreferences sp = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
        double localLtv = sp.getFloat("pref_key_ad_ltv", 0);
        return localLtv;
    }

    /**
     * Truncates rather than rounds: 3.47 gives 3.4 and 25.9 gives 25. Below 20 the bucket moves
     * every 0.1, and from 20 up it moves every 1.
     */
    public static String formatLtv(double ltv) {
        if (ltv < 20) {
            // ltv < 20
            int sz = (int) ltv;
            // 采用1位小数点表示
            int sw = (int) (ltv * 10) % 10;
            return String.format(Locale.getDefault(), "%d.%d", sz, sw);
        }
        // >= 20
        return String.valueOf((int) ltv);
    }
}
