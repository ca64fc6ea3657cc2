/*
 * Typed read-only accessors over the remote config held by AdConfigWrapper, each tying a setting
 * to a fixed key and a default. A few accessors derive values from the raw setting. They turn a
 * numeric code into a Mediation, a text code into a saved GDPRTool, a bitmask into event bans, a
 * JSON array into keywords, seconds into milliseconds, and a per-format limit into a memory check.
 * getEventLevel checks debug mode and a manifest meta-data entry before it falls back to remote
 * config.
 */
package com.adsdk.android.ads.config;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.core.AdConfigWrapper;
import com.adsdk.core.AdEventDispatcher;
import com.adsdk.core.AdLog;
import com.adsdk.core.AppUtils;
import com.adsdk.core.GdprPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OxRemoteConfigHelper {

    private static final String META_OX_SDK_EVENT_LEVEL = "ox.sdk.event.level";

    @Nullable
    public static Mediation getMediation() {
        // Defaults to -1 when the key is absent; any code that Mediation.Companion.contains
        // rejects returns null before valueOf is reached.
        int code = getInt("ad_md_style", -1);
        Mediation.Companion companion = Mediation.Companion;
        if (!companion.contains(code)) {
            return null;
        }
        return companion.valueOf(code);
    }

    public static boolean isForceSwitchMediation() {
        return getBool("adsdk_force_switch_md", false);
    }

    public static void saveGdprTool() {
        // Without a context, the previously saved tool is left untouched.
        if (AdSdkConfig.INSTANCE.getContextOrNull() == null) {
            AdLog.error("Ignoring save gdpr tool since context is null");
            return;
        }

        String gdprTool = getString("adsdk_gdpr_style", "");
        GDPRTool gdprToolIns = null;
        // Matching is exact and case-sensitive: "Max" maps to MAX, "UMP" maps to GOOGLE_UMP, and
        // anything else, including the empty default, saves null.
        if ("Max".equals(gdprTool)) {
            gdprToolIns = GDPRTool.MAX;
        } else if ("UMP".equals(gdprTool)) {
            gdprToolIns = GDPRTool.GOOGLE_UMP;
        }
        AdLog.debug("Save gdpr tool:" + (gdprToolIns == null ? "null" : gdprToolIns.name()));
        GdprPreferences.INSTANCE.saveGdprTool(gdprToolIns);
    }

    /**
     * 调试模式下返回2, 否则先读manifest中的值(0~3), 再读远程配置
     */
    public static int getEventLevel() {
        // Debug mode, switched on through OxAdSdk.enableDebug, takes priority over every other
        // source.
        if (AdEventDispatcher.INSTANCE.isEnabled()) {
            return 2;
        }
        try {
            Integer i = AppUtils.getMetaInt(AdSdkConfig.context, META_OX_SDK_EVENT_LEVEL);
            if (i != null) {
                int eventLevel = i;
                AdLog.debug(META_OX_SDK_EVENT_LEVEL + " : " + eventLevel);
                // Only manifest values 0 to 3 are accepted. A value such as 5, a missing entry or
                // a read failure falls through to the remote key, whose default is 0.
                if (eventLevel == 0
                        || eventLevel == 1
                        || eventLevel == 2
                        || eventLevel == 3) {
                    AdLog.debug("return : " + eventLevel);
                    return eventLevel;
                }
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
     * The range annotation is not enforced; the remote value is returned as it is.
     */
    @IntRange(from = 0L, to = 63L)
    public static int getAllowedKeywordType() {
        return getInt("adsdk_keyword_type", 0);
    }

    public static double getAdLtvMedium() {
        return getDouble("adsdk_ltv_medium", 0.5f);
    }

    public static double getAdLtvHigh() {
        return getDouble("adsdk_ltv_high", 2.0f);
    }

    public static int getDaysOfNewUser() {
        return getInt("adsdk_days_of_new_user", 1);
    }

    /**
     * uac广告系列
     */
    public static String getUacCampaign() {
        return getString("adsdk_uac_campaign", "default_campaign");
    }

    /**
     * 各广告位请求前对可用物理内存的要求
     */
    private static int getMemoryLimit(AdFormat adFormat) {
        String key;
        switch (adFormat) {
            case INTERSTITIAL:
                key = "adsdk_memory_limit_inter";
                break;
            case REWARDED:
                key = "adsdk_memory_limit_rewarded";
                break;
            case BANNER:
                key = "adsdk_memory_limit_banner";
                break;
            case NATIVE:
                key = "adsdk_memory_limit_native";
                break;
            case MREC:
                key = "adsdk_memory_limit_mrec";
                break;
            default:
                // Formats without their own key look up this key, so they get -1, meaning no
                // memory limit, unless config defines it.
                key = "meaningless_place_holder";
                break;
        }
        return getInt(key, -1);
    }

    /**
     * 是否达到内存限制
     */
    public static boolean isMemoryLimitReached(AdFormat adFormat) {
        int limit = getMemoryLimit(adFormat);
        // A negative limit, the default, turns the check off. Otherwise the check counts as
        // reached when the minimum available memory from AppUtils is below the limit, so 200
        // against a limit of 256 counts as reached.
        if (limit < 0) {
            return false;
        }
        return AppUtils.getMinAvailableMemory() < limit;
    }

    private static int getEventsBannedAdFormats() {
        return getInt("adsdk_events_banned_ad_formats", 0);
    }

    // 是否禁止某些事件
    public static boolean isEventsBanned(int typeId) {
        int result = getEventsBannedAdFormats();
        // Zero or negative turns off all bans. Otherwise every bit of typeId must be set: with
        // config 6, typeId 2 gives 6 & 2 = 2 and is banned, while typeId 1 gives 0 and is allowed.
        // A typeId of 0 counts as banned for any positive config.
        if (result <= 0) {
            return false;
        }
        return (result & typeId) == typeId;
    }

    @NonNull
    public static List<String> getKeywords() {
        List<String> list = new ArrayList<>();
        // The default is null, so an absent key returns an empty list without parsing.
        String keywords = getString("adsdk_keywords", null);
        if (TextUtils.isEmpty(keywords)) {
            return list;
        }
        // Empty entries are dropped. If parsing throws, the entries gathered so far are returned,
        // so JSON that fails to parse gives an empty list.
        try {
            JSONArray jsonArray = new JSONArray(keywords);
            for (int i = 0; i < jsonArray.length(); i++) {
                String key = jsonArray.getString(i);
                if (!TextUtils.isEmpty(key)) {
                    list.add(key);
                }
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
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
    public static String getNoCloseTimeOutConfig(String s){
        // The suffix is appended directly, so a null argument looks up a key that ends in "null".
        return getString("ad_no_close_timeout_config_"+s, "");
    }
    public static String getNoCloseReplaceTimeOutConfig(String s){
        return getString("ad_no_close_replace_timeout_config_"+s, "");
    }
    public static String getAddRVIds() {
        return getString("ad_add_rv_Ids", "");
    }

    public static String getNative2InterIds() {
        return getString("adsdk_native_interstitial_id", "");
    }


    public static int getParallelTasks(int plannedTasks) {
        // The caller's planned count is only the default; a configured value replaces it.
        return getInt("config_prilaren_parallel", plannedTasks);
    }

    public static int getReloadTime() {
        return getInt("adsdk_reload_time", 6);
    }

    public static String getNative2BannerId() {
        return getString("adsdk_native_banner_id", "");
    }


    public static String getDisableReload(String s) {
        // A null or empty suffix returns an empty string without reading config, unlike the
        // no-close timeout getters.
        if (s == null || s.isEmpty()) {
            return "";
        }
        return getString("adsdk_disable_failed_reload_" + s, "");
    }

    public static String getDisableCloseReload(String s) {
        if (s == null || s.isEmpty()) {
            return "";
        }
        return getString("adsdk_disable_close_reload_" + s, "");
    }

    public static int getCacheAdSize() {
        return getInt("adsdk_cache_ad_size", 3);
    }

    public static int getTimeoutMill() {
        // Config holds seconds; the default of 60 becomes 60000.
        return getInt("adsdk_timeout_seconds", 60) * 1000;
    }

    public static String getExploredConfig(String adType) {
        // Brackets, commas and spaces are stripped before the key is built, so "[A, B]" looks up
        // adsdk_multicall_dynamic_AB.
        String adTypeFormat = adType.replace("[", "")
                .replace("]", "")
                .replace(",", "")
                .replace(" ", "").trim();
        return getString("adsdk_multicall_dynamic_" + adTypeFormat, "");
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


    @Nullable
    public static String getString(@NonNull String key, String defaultValue) {
        return AdConfigWrapper.getInstance().getString(key, defaultValue);
    }

    public static double getDouble(@NonNull String key, double defaultValue) {
        return AdConfigWrapper.getInstance().getDouble(key, defaultValue);
    }

    public static int getInt(@NonNull String key, int defaultValue) {
        return AdConfigWrapper.getInstance().getInt(key, defaultValue);
    }

    public static boolean getBool(@NonNull String key, boolean defaultValue) {
        return AdConfigWrapper.getInstance().getBool(key, defaultValue);
    }
}
