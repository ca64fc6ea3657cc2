/*
 * Works out the floor value for an AdMob request from the placement's floor revenue and the id's
 * jump-height factor. It can also pick an entry from the id's admobDynamic JSON config, send that
 * entry's output as custom targeting and record it in the event params. apply scales the floor by
 * 1000, asks findDynamicFloorMapping for an entry, and returns either the scaled floor or the
 * entry's min, multiplied by the factor. getWaterfallName reads the mediation group name from a
 * load response.
 */
package com.prilaren.ads.adapter.admob;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.internal.AdEventParams;
import com.adsdk.internal.IdConfig;
import com.adsdk.internal.Logger;
import com.adsdk.internal.PlacementParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.ResponseInfo;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdmobDynamicFloorHelper {
  private static final String ADMOB_DYNAMIC_CONFIG_KEY = "admobDynamic";
  private static final String MEDIATION_GROUP_NAME_KEY = "mediation_group_name";
  private static final String DYNAMIC_MIN_KEY = "min";
  private static final String DYNAMIC_OUTPUT_KEY = "output";
  /**
   * Custom targeting key under which the chosen entry's output string is sent.
   */
  private static final String ADMOB_DYNAMIC_FLOOR_KEY = "120";

  private AdmobDynamicFloorHelper() {
  }

  public static double apply(@NonNull AdRequest.Builder builder,
      @NonNull IdConfig idConfig,
      @NonNull PlacementParams placement,
      @NonNull AdEventParams eventParams,
      @NonNull String tag,
      @NonNull String format) {
    // 确保每次都重置一下
    eventParams.setDynamicFloorOutput(null);
    double jumpHeightPer = idConfig.getJumpHeightPer();
    double floorRevenue = placement.getFloorRevenue();
    boolean isPostBidding = idConfig.isPostBidding();
    Logger.debug(tag,
        String.format(Locale.ENGLISH, "Request %s %s, FloorRevenue: %s, JumpHeightPer: %s, IsPostBidding: %s",
            (Object) format, (Object) idConfig.getId(), (Object) floorRevenue, (Object) jumpHeightPer,
            (Object) isPostBidding));
    // Without a positive floor, or without a positive factor outside post-bidding, the scaled
    // floor is returned unchanged and no targeting is added.
    if (floorRevenue <= 0 || (jumpHeightPer <= 0 && !isPostBidding)) {
      return floorRevenue * 1000;
    }
    double mapping = floorRevenue * 1000;
    // With entries whose min is 1.5, 3 and 5 and a scaled floor of 2.0, the entry with min 3 is
    // chosen; a scaled floor of 6 falls back to the min-5 entry.
    DynamicFloorMapping mapping2 = findDynamicFloorMapping(idConfig.getDynamicConfig(), mapping, tag);
    // Written as a negation so NaN is also caught; only post-bidding ids reach this point without
    // a positive factor, and they get a factor of 1.
    if (!(jumpHeightPer > 0)) {
      jumpHeightPer = 1;
    }
    // floorRevenue 0.002 with factor 1.2 gives 2.0 × 1.2 = 2.4, which is returned when no entry
    // qualifies.
    double jumpPerMap = mapping * jumpHeightPer;
    if (mapping2 == null) {
      return jumpPerMap;
    }
    builder.addCustomTargeting(ADMOB_DYNAMIC_FLOOR_KEY, mapping2.output);
    eventParams.setDynamicFloorOutput(mapping2.output);
    // With a mapping, the result comes from the entry's min, not the placement floor: min ×
    // jumpHeightPer.
    jumpPerMap = mapping2.min * jumpHeightPer;
    Logger.debug(tag, "Floor price: " + jumpPerMap + ", rusd: " + mapping2.output);
    return jumpPerMap;
  }

  public static String getWaterfallName(ResponseInfo responseInfo) {
    if (responseInfo == null) {
      // A null response yields a null name.
      return null;
    }
    return responseInfo.getResponseExtras().getString(MEDIATION_GROUP_NAME_KEY);
  }

  /**
   * Picks the entry with the smallest min above the floor, or else the entry with the highest min.
   */
  @Nullable
  private static DynamicFloorMapping findDynamicFloorMapping(String jsonStr,
      double floorInUsdCents,
      String tag) {
    if (TextUtils.isEmpty(jsonStr)) {
      Logger.debug(tag, "No admobDynamic config, skip rusd parameter");
      return null;
    }
    try {
      JSONArray mappings = new JSONObject(jsonStr).optJSONArray(ADMOB_DYNAMIC_CONFIG_KEY);
      // optJSONArray returns null when the key is missing or is not an array.
      if (mappings == null) {
        Logger.debug(tag, "No valid admobDynamic config, skip rusd parameter");
        return null;
      }
      DynamicFloorMapping bestHighestMapping = null;
      DynamicFloorMapping highestMapping = null;
      for (int i = 0; i < mappings.length(); i++) {
        JSONObject item = mappings.optJSONObject(i);
        // An entry is skipped if it isn't an object, lacks either key, has a non-numeric min or
        // has an output rejected by isValidFloorOutput. Because the comparisons are strict, the
        // first of several equal mins is kept.
        if (item != null && item.has(DYNAMIC_MIN_KEY) && item.has(DYNAMIC_OUTPUT_KEY)) {
          double min = item.optDouble(DYNAMIC_MIN_KEY, Double.NaN);
          String output = item.optString(DYNAMIC_OUTPUT_KEY, "");
          if (!Double.isNaN(min) && isValidFloorOutput(output)) {
            DynamicFloorMapping mapping = new DynamicFloorMapping(min, output);
            if (min > floorInUsdCents && (bestHighestMapping == null
                || min < bestHighestMapping.min)) {
              bestHighestMapping = mapping;
            }
            if (highestMapping == null || min > highestMapping.min) {
              highestMapping = mapping;
            }
          }
        }
      }
      // With no min above the floor, the highest min is used; the result stays null only when no
      // entry was valid, including an empty array.
      if (bestHighestMapping == null) {
        bestHighestMapping = highestMapping;
      }
      if (bestHighestMapping == null) {
        Logger.debug(tag, "No admobDynamic range matched floorInUsdCents: " + floorInUsdCents);
        return bestHighestMapping;
      }
      return bestHighestMapping;
    } catch (JSONException e) {
      Logger.error(tag, "Invalid admobDynamic config: " + e.getMessage());
      return null;
    }
  }

  private static boolean isValidFloorOutput(String output) {
    if (TextUtils.isEmpty(output)) {
      return false;
    }
    try {
      // Only positive integer strings pass: "0", "-5", "1.5" and values beyond the long range are
      // all rejected.
      return Long.parseLong(output) > 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Immutable pair of a threshold and its targeting output; the private constructor means only
   * this helper creates them.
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
