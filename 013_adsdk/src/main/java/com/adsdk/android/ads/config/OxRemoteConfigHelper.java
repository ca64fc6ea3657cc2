/*
 * Static accessors that read named values from RemoteConfigStore and fall back to a given default.
 * A few of them derive a result from that value. getInt, getDouble, getString and getBool are the
 * only calls into the store, and the other methods choose a key and a default. The derived cases
 * are an event level that combines a debug flag and manifest metadata, a memory check against
 * available memory, a bitmask of banned formats, a keyword list parsed from a JSON array, and
 * per-unit keys built from sanitized unit ids.
 */
package com.adsdk.android.ads.config;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.adapter.AdLogger;
import com.adsdk.adapter.RemoteConfigStore;
import com.adsdk.adapter.ShowStrategy;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.GdprSettings;
import com.adsdk.android.ads.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OxRemoteConfigHelper {

    private static final String META_OX_SDK_EVENT_LEVEL = "ox.sdk.event.level";

    public static int getEventLevel() {
        // Order of precedence: debug mode returns 3, then manifest metadata if it is 0 to 3, then
        // "adsdk_log_level" with default 0. A metadata value of 5, or a failed read, falls through
        // to the remote value.
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            return 3;
        }
        try {
            int injectLevel = AppUtils.getIntMeta(OxAdSdkManager.getInstance().getContext(), META_OX_SDK_EVENT_LEVEL);
            AdLogger.log("ox.sdk.event.level : " + injectLevel);
            if (injectLevel == 0 || injectLevel == 1 || injectLevel == 2 || injectLevel == 3) {
                AdLogger.log("return : " + injectLevel);
                return injectLevel;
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
     * The annotation is a lint hint only. The stored value is returned unclamped.
     */
    @IntRange(from = 0L, to = 63L)
    public static int getAllowedKeywordType() {
        return getInt("adsdk_keyword_type", 0);
    }

    public static double getAdLtvMedium() {
        return getDouble("adsdk_ltv_medium", 0.5);
    }

    public static double getAdLtvHigh() {
        return getDouble("adsdk_ltv_high", 2.);
    }

    public static int getDaysOfNewUser() {
        return getInt("adsdk_days_of_new_user", 1);
    }

    public static String getUacCampaign() {
        return getString("adsdk_uac_campaign", "default_campaign");
    }

    private static int getMemoryLimit(String ad_format) {
        String key;
        switch (ad_format) {
            case "banner":
                key = "adsdk_memory_limit_banner";
                break;
            case "mrec":
                key = "adsdk_memory_limit_mrec";
                break;
            case "interstitial":
                key = "adsdk_memory_limit_inter";
                break;
            case "rewarded":
                key = "adsdk_memory_limit_rewarded";
                break;
            default:
                // An unknown format reads a placeholder key, so unless that key exists in the
                // store the default -1 applies and isMemoryLimitReached returns false.
                key = "meaningless_place_holder";
        }
        return getInt(key, -1);
    }

    /**
     * @return 可用内存是否低于限制
     */
    public static boolean isMemoryLimitReached(String ad_format) {
        int memoryLimit = getMemoryLimit(ad_format);
        // A negative limit disables the check. For example, a limit of 200 with 150 available
        // returns true.
        if (memoryLimit < 0) return false;
        return AppUtils.getAvailableMemory() < memoryLimit;
    }

    private static int getEventsBannedAdFormats() {
        return getInt("adsdk_events_banned_ad_formats", 0);
    }

    public static boolean isEventsBanned(int ad_format) {
        int m = getEventsBannedAdFormats();
        // A mask of zero or below bans nothing.
        if (m <= 0) return false;
        // Every bit of ad_format must be set in the mask. With mask 6, format 2 gives 6 & 2 = 2
        // and is banned, format 1 gives 0 and is not, and format 3 gives 2, which is not 3, so it
        // is not banned. With a positive mask, format 0 always counts as banned.
        return (m & ad_format) == ad_format;
    }

    public static void saveGdprTool() {
        String toolName = getRemoteString("adsdk_gdpr_style", "");
        GDPRTool tool = null;
        // Only the exact values "Max" and "UMP" select a tool. Any other value saves null.
        if ("Max".equals(toolName)) {
            tool = GDPRTool.MAX;
        } else if ("UMP".equals(toolName)) {
            tool = GDPRTool.GOOGLE_UMP;
        }
        AdLogger.log("Save gdpr tool:" + (tool == null ? "null" : tool.name()));
        GdprSettings.INSTANCE.saveTool(tool);
    }

    @NonNull
    public static List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        String s = getString("adsdk_keywords", null);
        // A missing or empty value yields an empty list.
        if (TextUtils.isEmpty(s)) return keywords;
        try {
            JSONArray jsonArray = new JSONArray(s);
            for (int i = 0; i < jsonArray.length(); i++) {
                String keyword = jsonArray.getString(i);
                // Empty entries in the array are skipped.
                if (!TextUtils.isEmpty(keyword)) {
                    keywords.add(keyword);
                }
            }
            return keywords;
        } catch (Exception e) {
            // On a parse error the entries collected before the failure are still returned.
            e.printStackTrace();
        }
        return keywords;
    }

    @Nullable
    public static String getRemoteString(@NonNull final String name, @Nullable final String default_value) {
        // Same lookup as getString, which differs only in its nullability annotation on the
        // default.
        RemoteConfigStore m = RemoteConfigStore.getInstance();
        return m.getString(name, default_value);
    }

    @Nullable
    public static String getString(@NonNull final String name, final String default_value) {
        RemoteConfigStore m =  RemoteConfigStore.getInstance();
        return m.getString(name, default_value);
    }

    public static double getDouble(@NonNull final String name, final double default_value) {
        RemoteConfigStore m =  RemoteConfigStore.getInstance();
        return m.getDouble(name, default_value);
    }

    public static int getInt(@NonNull final String name, final int default_value) {
        RemoteConfigStore m =  RemoteConfigStore.getInstance();
        return m.getInt(name, default_value);
    }

    public static boolean getBool(@NonNull final String name, final boolean default_value) {
        RemoteConfigStore m =  RemoteConfigStore.getInstance();
        return m.getBoolean(name, default_value);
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

    /**
     * 原生广告位切换成 Interstitial 的广告位
     */
    public static String getNative2InterIds() {
        return getString("adsdk_native_interstitial_id", "");
    }

    public static int getParallelTasks(int frequencySize) {
        // With no remote value the result equals frequencySize, so every unit gets its own
        // parallel slot.
        return getInt("config_prilaren_parallel", frequencySize);
    }

    /**
     * 广告重试时间间隔
     * @return 默认值 6
     */
    public static int getReloadTime() {
        return getInt("adsdk_reload_time", 6);
    }

    /**
     * 原生广告位切换成 Banner 的广告位 id
     */
    public static String getNative2BannerId() {
        return getString("adsdk_native_banner_id", "");
    }

    public static String getDisableReload() {
        return getString("adsdk_disable_failed_reload", "");
    }

    public static String getDisableCloseReload() {
        return getString("adsdk_disable_close_reload", "");
    }

    /**
     * 广告预缓存数量,默认为3
     */
    public static int getCacheAdSize() {
        return getInt("adsdk_cache_ad_size", 3);
    }


    /**
     * @return 广告加载超时时间(毫秒)
     * 默认值 60s
     */
    public static int getTimeoutMill() {
        // The stored value is in seconds and is converted to milliseconds, so the default of 60
        // gives 60000.
        return getInt("adsdk_timeout_seconds", 60) * 1000;
    }


    public static String getExploredConfig(String unitId) {
        // Brackets, commas and spaces are stripped before the id becomes part of the key. For
        // example, "[abc, 123]" reads "adsdk_multicall_dynamic_abc123". A null unitId throws
        // NullPointerException here.
        unitId = unitId.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        String key = "adsdk_multicall_dynamic_" + unitId;
        return getString(key, "");
    }

    public static String getPangleID(String unitId){
        // Uses the same id sanitizing as getExploredConfig, with the "adsdk_pangle_" prefix.
        unitId = unitId.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        String key = "adsdk_pangle_" + unitId;
        return getString(key, "");
    }

    public static String getAlternateID(String unitId){
        // Uses the same id sanitizing, with the "adsdk_alternate_" prefix.
        unitId = unitId.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        String key = "adsdk_alternate_" + unitId;
        return getString(key, "");
    }

    /**
     * return 默认值 STRATEGY_MAX
     */
    public static String getShowStrategy(String unitId) {
        unitId = unitId.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        String key = "adsdk_show_strategy_" + unitId;
        // The fallback is the string value of ShowStrategy.STRATEGY_MAX.
        return getString(key, ShowStrategy.STRATEGY_MAX.getValue());
    }

    /**
     * 获取 Max 动态广告位缓存模型
     */
    public static String getIsExploredCacheModel() {
        return getString("adsdk_max_dynamic_cache_model", "High");
    }

    public static int getIsExploredIsDeleteCache() {
        // Returned as an int with default 0, and callers read it as a flag.
        return getInt("adsdk_max_dynamic_is_delete_cache", 0);
    }

    /**
     * default 0
     */
    public static int getGeoConsent() {
        return getInt("adsdk_geo_consent", 0);
    }
}
