/*
 * Reads the SDK's tuning values from RemoteConfigStore under fixed keys, each with a built-in
 * default, and turns some of them into decisions: the event log level, whether an ad format is
 * over its memory limit or banned from events, which consent tool to store, and a keyword list
 * parsed from JSON. Every typed getter goes straight to the shared RemoteConfigStore singleton, so
 * results follow whatever that store holds at call time and no call order is needed here. The
 * id-based lookups build their key from a cleaned id list.
 */
package com.adsdk.android.ads.config;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.GdprToolStore;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.cache.AdStrategy;
import com.adsdk.cache.Logger;
import com.adsdk.cache.RemoteConfigStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OxRemoteConfigHelper {

  private static final String META_OX_SDK_EVENT_LEVEL = "ox.sdk.event.level";

  /**
   * Picks the level in three steps: debug mode forces 3; otherwise a manifest meta value of 0 to 3
   * wins; any other meta value, or a failure reading it, falls back to remote "adsdk_log_level"
   * with default 0. For example, a meta value of 5 is logged but ignored, so the remote value is
   * used.
   */
  public static int getEventLevel() {
    if (OxAdSdkManager.getInstance().isDebugEnabled()) {
      return 3;
    }
    int level = -1;
    try {

      level = AppUtils.getIntMeta(OxAdSdkManager.getInstance().getContext(), META_OX_SDK_EVENT_LEVEL);

      Logger.info(META_OX_SDK_EVENT_LEVEL + " : " + level);
      if (level == 0 || level == 1 || level == 2 || level == 3) {
        Logger.info("return : " + level);
        return level;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return getInt("adsdk_log_level", 0);
  }

  public static int getDepthUserLevel() {
    return getInt("DepthUserLevel", 0x190);
  }

  /**
   * Ox keyword config
   */
  @IntRange(from = 0, to = 63) public static int getAllowedKeywordType() {

    return getInt("adsdk_keyword_type", 0);
  }

  public static double getAdLtvMedium() {
    return getDouble("adsdk_ltv_medium", 0.5);
  }

  public static double getAdLtvHigh() {
    return getDouble("adsdk_ltv_high", 2.0);
  }

  public static int getDaysOfNewUser() {
    return getInt("adsdk_days_of_new_user", 1);
  }

  public static String getUacCampaign() {
    return getString("adsdk_uac_campaign", "default_campaign");
  }

  /**
   * Remote memory limit for the given ad format, or -1 if none is configured.
   */
  private static int getMemoryLimit(String adFormat) {
    // A format outside the four known ones keeps this key, so the result is whatever the store
    // holds under it, or -1.
    String key = "meaningless_place_holder";
    switch (adFormat) {
      case "banner":
        key = "adsdk_memory_limit_banner";
        break;
      case "interstitial":
        key = "adsdk_memory_limit_inter";
        break;
      case "rewarded":
        key = "adsdk_memory_limit_rewarded";
        break;
      case "mrec":
        key = "adsdk_memory_limit_mrec";
        break;
    }
    return getInt(key, -1);
  }

  /**
   * A negative limit, including the -1 default, means no limit and returns false; otherwise the
   * result is true only when available memory is strictly below the limit, so memory equal to the
   * limit does not count as reached.
   */
  public static boolean isMemoryLimitReached(String adFormat) {
    int memoryLimit = getMemoryLimit(adFormat);
    if (memoryLimit < 0) {
      return false;
    }
    return AppUtils.getAvailableMemory() < memoryLimit;
  }

  private static int getEventsBannedAdFormats() {
    return getInt("adsdk_events_banned_ad_formats", 0);
  }

  // The banned formats are a bit mask; all bits of the given format must be set.
  public static boolean isEventsBanned(int format) {
    int bannedFormats = getEventsBannedAdFormats();
    // Zero or negative turns the ban off. Example: banned 6 (binary 110) with format 2 gives 6 & 2
    // = 2, so it is banned; format 3 gives 6 & 3 = 2, not 3, so it is not banned because bit 1 is
    // missing. A format of 0 counts as banned whenever the mask is positive.
    if (bannedFormats <= 0) {
      return false;
    }

    return (bannedFormats & format) == format;
  }

  public static void saveGdprTool() {
    // Matching is exact and case-sensitive: "Max" maps to MAX, "UMP" to GOOGLE_UMP, and anything
    // else, including the empty default, saves null.
    String adsdkGdprStyle = getRemoteString("adsdk_gdpr_style", "");
    GDPRTool style = null;
    if ("Max".equals(adsdkGdprStyle)) {
      style = GDPRTool.MAX;
    } else if ("UMP".equals(adsdkGdprStyle)) {
      style = GDPRTool.GOOGLE_UMP;
    }
    Logger.info("Save gdpr tool:" + (style == null ? "null" : style.name()));
    GdprToolStore.INSTANCE.save(style);
  }

  @NonNull public static List<String> getKeywords() {
    List<String> list = new ArrayList<>();
    // There is no default, so a missing or empty value returns an empty, mutable list. Empty
    // entries are skipped, and a parse error keeps the keywords collected before it.
    final String json = getString("adsdk_keywords", null);
    if (TextUtils.isEmpty(json)) {
      return list;
    }

    try {
      JSONArray jsonArray = new JSONArray(json);
      for (int i = 0; i < jsonArray.length(); i++) {
        final String keyword = jsonArray.getString(i);
        if (!TextUtils.isEmpty(keyword)) {
          list.add(keyword);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return list;
  }

  /**
   * @param defaultValue the value to return if this value is not available
   * @return the value for the given key, or the provided default if no value is available
   */
  @Nullable
  public static String getRemoteString(@NonNull final String key, @Nullable final String defaultValue) {
    // Same lookup as getString.
    return RemoteConfigStore.getInstance().getString(key, defaultValue);
  }

  @Nullable
  public static String getString(@NonNull final String key, final String defaultValue) {
    return RemoteConfigStore.getInstance().getString(key, defaultValue);
  }

  /**
   * @param key the key whose value we want
   * @return the value for the given key as a double
   */
  public static double getDouble(@NonNull final String key, double defaultValue) {
    return RemoteConfigStore.getInstance().getDouble(key, defaultValue);
  }

  /**
   * @param key the key whose value we want
   * @return the value for the given key as an int
   */
  public static int getInt(@NonNull final String key, int defaultValue) {
    return RemoteConfigStore.getInstance().getInt(key, defaultValue);
  }

  /**
   * @param key the key whose value we want
   * @return the value for the given key as a boolean
   */
  public static boolean getBool(@NonNull final String key, boolean defaultValue) {
    return RemoteConfigStore.getInstance().getBool(key, defaultValue);
  }

  public static String getDisableInterIds() {
    return getString("ad_disable_inter_Ids", "");
  }

  public static String getDisableRVIds() {
    return getString("ad_disable_rv_Ids", "");
  }

  public static String getAddInterIds() {
    return getString("ad_add_inter_Ids", "");
  }

  public static String getAddRVIds() {
    return getString("ad_add_rv_Ids", "");
  }

  public static String getNative2InterIds() {
    return getString("adsdk_native_interstitial_id", "");
  }

  public static int getParallelTasks(int defaultValue) {
    return getInt("config_prilaren_parallel", defaultValue);
  }

  public static int getReloadTime() {
    return getInt("adsdk_reload_time", 6);
  }

  public static String getNative2BannerId() {
    return getString("adsdk_native_banner_id", "");
  }

  public static String getDisableReload() {
    return getString("adsdk_disable_failed_reload", "");
  }

  public static String getDisableCloseReload() {
    return getString("adsdk_disable_close_reload", "");
  }

  public static int getCacheAdSize() {
    return getInt("adsdk_cache_ad_size", 3);
  }

  public static int getTimeoutMill() {
    // Converts seconds to milliseconds; the default of 60 gives 60000.
    return getInt("adsdk_timeout_seconds", 60) * 1000;
  }

  /**
   * Removes brackets, commas and spaces to form the key suffix, so "[a, b]" becomes "ab" and the
   * key becomes "adsdk_multicall_dynamic_ab". ids must not be null. getPangleID and
   * getShowStrategy clean ids the same way.
   */
  public static String getExploredConfig(String ids) {
    ids = ids.replace("[", "");
    ids = ids.replace("]", "");
    ids = ids.replace(",", "");
    ids = ids.replace(" ", "");
    ids = ids.trim();

    return getString("adsdk_multicall_dynamic_" + ids, "");
  }

  public static String getPangleID(String ids) {
    ids = ids.replace("[", "");
    ids = ids.replace("]", "");
    ids = ids.replace(",", "");
    ids = ids.replace(" ", "");
    ids = ids.trim();

    return getString("adsdk_pangle_" + ids, "");
  }

  public static String getShowStrategy(String ids) {
    ids = ids.replace("[", "");
    ids = ids.replace("]", "");
    ids = ids.replace(",", "");
    ids = ids.replace(" ", "");
    ids = ids.trim();

    // When no strategy is stored, the value of AdStrategy.STRATEGY_MAX is returned.
    return getString("adsdk_show_strategy_" + ids, AdStrategy.STRATEGY_MAX.getValue());
  }

  public static String getIsExploredCacheModel() {
    return getString("adsdk_max_dynamic_cache_model", "High");
  }

  public static int getIsExploredIsDeleteCache() {
    return getInt("adsdk_max_dynamic_is_delete_cache", 0);
  }

  public static int getGeoConsent() {
    return getInt("adsdk_geo_consent", 0);
  }
}
