/*
 * Reads the ad SDK's remote configuration through ConfigReader, pairing each getter with a fixed
 * key and default. It also derives a few decisions from those values: the event level, whether a
 * per-format memory limit is reached, whether events are banned for a format bitmask, which
 * consent tool to store, and the parsed keyword list and dynamic explore settings. Lookups go
 * through the small wrappers getRemoteString, getString, getDouble, getInt and getBool, and
 * nothing is cached here, so every call reads the current value. The dynamic getters first turn
 * the ad type into a key suffix.
 */
package com.adsdk.android.ads.config;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.adapter.AdLogger;
import com.adsdk.adapter.ConfigReader;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.GdprToolStore;
import com.adsdk.android.ads.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OxRemoteConfigHelper {

    /**
     * Manifest meta-data key checked before the remote config; only the values 0 to 3 are taken
     * from it.
     */
    private static final String META_OX_SDK_EVENT_LEVEL = "ox.sdk.event.level";

    /**
     * Debug mode forces level 3; otherwise a manifest meta value of 0-3 wins over the remote config.
     */
    public static int getEventLevel() {
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            return 3;
        }
        try {
            int eventLevel = AppUtils.getIntMeta(OxAdSdkManager.getInstance().getContext(), META_OX_SDK_EVENT_LEVEL);
            AdLogger.log(META_OX_SDK_EVENT_LEVEL + " : " + eventLevel);
            // Any other meta value, such as -1 or 7, falls through to the remote adsdk_log_level
            // with default 0, and so does an exception while reading the meta.
            if (eventLevel == 0 || eventLevel == 1 || eventLevel == 2 || eventLevel == 3) {
                AdLogger.log("return : " + eventLevel);
                return eventLevel;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return getInt("adsdk_log_level", 0);
    }

    public static int getDepthUserLevel() {
        return getInt("DepthUserLevel", 400);
    }

    /**
     * Result is a bitmask of up to six flags, 0 to 63; the default 0 has no flag set.
     */
    @IntRange(from = 0, to = 0b111111)
    public static int getAllowedKeywordType() {
        return getInt("adsdk_keyword_type", 0b000000);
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
     * Remote memory limit for the given ad format, -1 if not configured.
     */
    private static int getMemoryLimit(String adFormat) {
        // Formats other than the four listed keep this placeholder key and read whatever it holds,
        // -1 by default.
        String key = "meaningless_place_holder";
        switch (adFormat) {
            case "banner": {
                key = "adsdk_memory_limit_banner";
                break;
            }
            case "mrec": {
                key = "adsdk_memory_limit_mrec";
                break;
            }
            case "interstitial": {
                key = "adsdk_memory_limit_inter";
                break;
            }
            case "rewarded": {
                key = "adsdk_memory_limit_rewarded";
                break;
            }
        }
        int limit = getInt(key, -1);
        return limit;
    }

    public static boolean isMemoryLimitReached(String adFormat) {
        int limit = getMemoryLimit(adFormat);
        // A negative limit, including the -1 default, turns the check off.
        if(limit < 0) {
            return false;
        }
        // Available memory is compared directly with the configured number, so the config must use
        // the unit that AppUtils.getAvailableMemory returns; for example, limit 200 with 150
        // available means the limit is reached.
        long available = AppUtils.getAvailableMemory();
        return available < limit;
    }

    /**
     * Bitmask of ad formats; the default 0 bans nothing.
     */
    private static int getEventsBannedAdFormats() {
        return getInt("adsdk_events_banned_ad_formats", 0);
    }

    public static boolean isEventsBanned(int adFormat) {
        int bannedFormats = getEventsBannedAdFormats();
        if(bannedFormats <= 0) {
            return false;
        }
        // Every bit of adFormat must be set in the mask. With mask 0b0110, adFormat 0b0100 gives
        // true and 0b1001 gives false. An adFormat of 0 passes whenever the mask is positive.
        return (bannedFormats & adFormat) == adFormat;
    }

    public static void saveGdprTool() {
        // Only the exact strings Max and UMP select a tool; an empty value, a different casing or
        // any other value saves null.
        String type = getRemoteString("adsdk_gdpr_style", "");
        GDPRTool tool = null;
        if("Max".equals(type)) {
            tool = GDPRTool.MAX;
        }else if("UMP".equals(type)) {
            tool = GDPRTool.GOOGLE_UMP;
        }
        AdLogger.log("Save gdpr tool:" + (tool == null? "null":tool.name()));
        GdprToolStore.INSTANCE.saveTool(tool);
    }

    @NonNull
    public static List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        // Expects a JSON array of strings; a missing or empty value gives an empty list.
        String json = getString("adsdk_keywords", null);
        if(TextUtils.isEmpty(json)) {
            return keywords;
        }
        try {
            JSONArray array = new JSONArray(json);
            // Empty entries are skipped and array order is kept.
            for(int i=0;i<array.length();i++) {
                String keyword = array.getString(i);
                if(!TextUtils.isEmpty(keyword)) {
                    keywords.add(keyword);
                }
            }
            return keywords;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return keywords;
    }

    @Nullable
    public static String getRemoteString(@NonNull String key,@Nullable String defaultValue) {
        String ret = ConfigReader.getInstance().getString(key, defaultValue);
        return ret;
    }

    @Nullable
    public static String getString(@NonNull String key, String defaultString) {
        String ret = ConfigReader.getInstance().getString(key, defaultString);
        return ret;
    }

    public static double getDouble(@NonNull String key, double defaultValue) {
        double ret = ConfigReader.getInstance().getDouble(key, defaultValue);
        return ret;
    }

    public static int getInt(@NonNull String key, int defaultValue) {
        int ret = ConfigReader.getInstance().getInt(key, defaultValue);
        return ret;
    }

    public static boolean getBool(@NonNull String key, boolean defaultValue) {
        boolean ret = ConfigReader.getInstance().getBoolean(key, defaultValue);
        return ret;
    }

    public static String getDisableInterIds() {
        return getString("ad_disable_inter_Ids","");
    }

    public static String getDisableRVIds() {
        return getString("ad_disable_rv_Ids","");
    }

    public static String getAddInterIds() {
        return getString("ad_add_inter_Ids","");
    }

    public static String getAddRVIds() {
        return getString("ad_add_rv_Ids","");
    }

    public static String getNative2InterIds() {
        return getString("adsdk_native_interstitial_id", "");
    }

    /**
     * The caller's value is the fallback when the key has no remote value.
     */
    public static int getParallelTasks(int defaultParallel) {
        return getInt("config_prilaren_parallel", defaultParallel);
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
        int timeout = getInt("adsdk_timeout_seconds", 60);
        // The remote value is in seconds, so 60 gives 60000 milliseconds.
        return timeout*1000;
    }

    public static String getDynamicIDs(String adType) {
        // Brackets, commas and spaces are stripped so that a list-like type such as "[banner,
        // mrec]" becomes the key suffix "bannermrec".
        adType = adType.replace("[", "");
        adType = adType.replace("]", "");
        adType = adType.replace(",", "");
        adType = adType.replace(" ", "");
        adType = adType.trim();
        return getString("adsdk_multicall_dynamic_" + adType, "");
    }

    public static String getDynamicExploreIDs(String adType) {
        return getDynamicExploreConfig(adType).exploreId;
    }

    /**
     * Remote value format: exploreId,nUp,nDown,dSeconds
     */
    public static DynamicExploreConfig getDynamicExploreConfig(String adType) {
        // Same normalisation as getDynamicIDs, so both key families share one suffix.
        adType = adType.replace("[", "");
        adType = adType.replace("]", "");
        adType = adType.replace(",", "");
        adType = adType.replace(" ", "");
        adType = adType.trim();
        String value = getString("adsdk_dynamic_explore_" + adType, "");
        // With no config the result is an empty id, nUp and nDown of 1, and dSeconds of -1.
        if (TextUtils.isEmpty(value)) {
            return new DynamicExploreConfig("", 1, 1, -1);
        }

        // For " id1, 3, abc" the spaces are removed and the parts are id1, 3 and abc. That gives
        // exploreId id1 and nUp 3; nDown falls back to 1 because abc does not parse, and dSeconds
        // is -1 because there is no fourth part.
        String[] parts = value.replace(" ", "").split(",");
        String exploreId = parts.length > 0 ? parts[0] : "";
        int nUp = parseIntOrDefault(parts, 1, 1);
        int nDown = parseIntOrDefault(parts, 2, 1);
        int dSeconds = parseIntOrDefault(parts, 3, -1);
        // Counts are clamped to at least 0 and dSeconds to at least -1, so -5,-5,-5 becomes
        // 0,0,-1.
        return new DynamicExploreConfig(
                exploreId,
                Math.max(0, nUp),
                Math.max(0, nDown),
                Math.max(-1, dSeconds)
        );
    }

    public static String getIsExploredCacheModel() {
        return getString("adsdk_max_dynamic_cache_model", "High");
    }

    public static int getIsExploredIsDeleteCache() {
        return getInt("adsdk_max_dynamic_is_delete_cache", 0);
    }

    /**
     * Each of these getters re-reads and re-parses the remote value on every call.
     */
    public static int getExploredDynamicNUp(String adType) {
        return getDynamicExploreConfig(adType).nUp;
    }

    public static int getExploredDynamicNDown(String adType) {
        return getDynamicExploreConfig(adType).nDown;
    }

    public static int getExploredDynamicDSeconds(String adType) {
        return getDynamicExploreConfig(adType).dSeconds;
    }

    /**
     * A missing index, an empty part or unparsable text all return defaultValue.
     */
    private static int parseIntOrDefault(String[] parts, int index, int defaultValue) {
        if (parts == null || index >= parts.length || TextUtils.isEmpty(parts[index])) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }

    public static int getGeoConsent() {
        return getInt("adsdk_geo_consent", 0);
    }

    /**
     * Immutable holder for one explore setting; getDynamicExploreConfig builds it with values
     * already clamped.
     */
    public static final class DynamicExploreConfig {
        public final String exploreId;
        public final int nUp;
        public final int nDown;
        public final int dSeconds;

        public DynamicExploreConfig(String exploreId, int nUp, int nDown, int dSeconds) {
            this.exploreId = exploreId;
            this.nUp = nUp;
            this.nDown = nDown;
            this.dSeconds = dSeconds;
        }
    }
}
