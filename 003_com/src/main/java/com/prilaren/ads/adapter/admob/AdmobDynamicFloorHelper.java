/*
 * Builds an optional AdMob custom-targeting value and a dynamic floor eCPM from an ad instance's
 * price and its IdConfig settings. apply is the only entry point: it multiplies the price by 1000
 * and by the configured jump factor, and passes the scaled floor to findDynamicFloorMapping. That
 * method scans the "admobDynamic" JSON array in the extra parameters for a matching range entry.
 * When an entry is found, its output string is added to the request builder as custom targeting.
 * The returned number feeds the caller's floor eCPM, whether or not a mapping was found.
 */
package com.prilaren.ads.adapter.admob;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.IdConfig;
import com.adsdk.core.AdInstance;
import com.adsdk.core.Logger;
import com.google.android.gms.ads.AdRequest;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdmobDynamicFloorHelper {

    private static final String ADMOB_DYNAMIC_CONFIG_KEY = "admobDynamic";

    private static final String ADMOB_DYNAMIC_FLOOR_KEY = "120";

    private static final String DYNAMIC_MIN_KEY = "min";

    private static final String DYNAMIC_OUTPUT_KEY = "output";

    private AdmobDynamicFloorHelper() {
    }

    /**
     * Returns price × 1000 × jump factor when both are positive; for example, price 0.002 and
     * factor 1.5 give 3.0. It returns that value with or without a mapping, so the mapping only
     * decides whether targeting is added. When either input is zero or negative, it returns price
     * × 1000 unscaled (0.002 gives 2.0) and leaves the builder untouched.
     */
    public static double apply(@NonNull AdRequest.Builder builder, @NonNull IdConfig idConfig, @NonNull AdInstance adInstance, @NonNull String logTag, @NonNull String requestType) {
        double jumpHeightPer = idConfig.getDynamic();
        double floorRevenue = adInstance.getPrice();
        Logger.log(logTag, String.format(Locale.ENGLISH, "Request %s %s, FloorRevenue: %s, JumpHeightPer: %s", requestType,
                idConfig.getAdId(), floorRevenue, jumpHeightPer));
        if (jumpHeightPer <= 0 || floorRevenue <= 0) {
            return floorRevenue * 1000;
        }
        double floorInUsdCents = floorRevenue * 1000;
        DynamicFloorMapping mapping = findDynamicFloorMapping(idConfig.getExtraParameters(), floorInUsdCents, logTag);
        if (mapping == null) {
            return floorInUsdCents * jumpHeightPer;
        }
        builder.addCustomTargeting(ADMOB_DYNAMIC_FLOOR_KEY, mapping.output);
        double floorPrice = floorRevenue * jumpHeightPer * 1000;
        Logger.log(logTag, "Dynamic floorPrice: " + floorPrice + ", rusd: " + mapping.output);
        return floorPrice;
    }

    @Nullable
    private static DynamicFloorMapping findDynamicFloorMapping(@Nullable String extraParameters, double floorInUsdCents, @NonNull String logTag) {
        if (TextUtils.isEmpty(extraParameters)) {
            Logger.log(logTag, "No admobDynamic config, skip rusd parameter");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(extraParameters);
            JSONArray jsonArray = jsonObject.optJSONArray(ADMOB_DYNAMIC_CONFIG_KEY);
            if (jsonArray == null) {
                Logger.log(logTag, "No valid admobDynamic config, skip rusd parameter");
                return null;
            }
            DynamicFloorMapping currentMapping = null;
            DynamicFloorMapping highestMapping = null;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.optJSONObject(i);
                // Entries lacking either key are skipped rather than treated as errors, so one bad
                // item does not drop the whole table.
                if (item == null || !item.has(DYNAMIC_MIN_KEY) || !item.has(DYNAMIC_OUTPUT_KEY)) {
                    continue;
                }
                double min = item.optDouble(DYNAMIC_MIN_KEY, Double.NaN);
                String output = item.optString(DYNAMIC_OUTPUT_KEY, null);
                if (Double.isNaN(min) || !isValidFloorOutput(output)) {
                    continue;
                }
                DynamicFloorMapping mapping = new DynamicFloorMapping(min, output);
                if (min > floorInUsdCents && (currentMapping == null || min < currentMapping.min)) {
                    currentMapping = mapping;
                }
                // Strict comparisons here and above mean the first entry wins when two entries
                // share a min.
                if (highestMapping == null || min > highestMapping.min) {
                    highestMapping = mapping;
                }
            }
            DynamicFloorMapping result = currentMapping != null ? currentMapping : highestMapping;
            if (result == null) {
                Logger.log(logTag, "No admobDynamic range matched floorInUsdCents: " + floorInUsdCents);
            }
            return result;
        } catch (JSONException e) {
            Logger.logError(logTag, "Invalid admobDynamic config: " + e.getMessage());
            return null;
        }
    }

    /**
     * Accepts only text that parses as a positive long. "0", "-5", "1.5" and " 7" are all
     * rejected.
     */
    private static boolean isValidFloorOutput(@Nullable String output) {
        if (TextUtils.isEmpty(output)) {
            return false;
        }
        try {
            return Long.parseLong(output) > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Instances are created only inside this helper, through the private constructor.
     */
    public static final class DynamicFloorMapping {

        private final double min;

        private final String output;

        private DynamicFloorMapping(double min, String output) {
            this.min = min;
            this.output = output;
        }
    }
}
