package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.util.Locale;

/**
 * The user lifetime value calculation class is used to adding ad revenue, getting the total ad
 * revenue of a user, and formatting revenue amounts for display.
 */

public abstract class LtvCalculator {

    /**
     * Adds the ad revenue amount to the user's total ad revenue.
     */
    public static void addAdRevenue(double value) {
        // Zero and negative amounts are ignored, so the stored total only grows.
        if (value <= 0.0) {
            return;
        }
        Context context = AdSdkConfig.context;
        // Without a context the revenue is dropped, not kept for later.
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE);
        // Stored as a float, so the total keeps about seven significant digits.
        double lastTotal = prefs.getFloat("pref_key_ad_ltv", 0.0f);
        value += lastTotal;
        prefs.edit().putFloat("pref_key_ad_ltv", (float) value).apply();
        AdLog.info("LTV => " + value);
        String lastLtvStr = formatLtv(lastTotal), ltvStr = formatLtv(value);
        // The user property changes only when the displayed value does: 1.23 and 1.27 both show
        // "1.2", so that step skips the update.
        if (!lastLtvStr.equals(ltvStr)) {
            KeywordsAndUserPropertiesManager.getInstance().setPropLtAdValue(context, ltvStr);
        }
    }

    /**
     * Returns the sum of the user's ad revenue
     */
    public static double getTotalLtv() {
        Context context = AdSdkConfig.context;
        if (context == null) {
            // -1 means no context, unlike 0, which means no revenue yet.
            return -1;
        }
        return context.getSharedPreferences("PrilaRen_ad_ltv", Context.MODE_PRIVATE).getFloat("pref_key_ad_ltv", 0.0f);
    }

    /**
     * Formats a given revenue value into a readable string
     */
    public static String formatLtv(double value) {
        // Below 20 one decimal is kept by truncation, so 3.78 gives "3.7". From 20 up only the
        // integer part is kept, so 25.9 gives "25".
        if (value < 20) {
            int decimalPart = (int) value;
            int fractionalPart = (int) (value * 10) % 10;
            return String.format(Locale.getDefault(), "%d.%d", decimalPart, fractionalPart);
        } else {
            return String.valueOf((int) value);
        }
    }

}
