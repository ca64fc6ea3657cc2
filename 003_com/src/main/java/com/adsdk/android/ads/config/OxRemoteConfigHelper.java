/*
 * Reads typed remote-config values by key through AdConfigReader, each with a fallback default,
 * and derives a few answers from them: a bitmask check of banned ad formats, a memory-limit check
 * and a keyword list parsed from JSON. The event level and depth user level come from
 * OxAdConfigManager instead, and fall back to fixed numbers when that manager is unavailable or
 * throws.
 */
package com.adsdk.android.ads.config;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdUnitConfig;
import com.adsdk.core.Logger;
import com.adsdk.core.AdConfigReader;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OxRemoteConfigHelper {

    public static int getEventLevel() {
        // In debug mode the configured level is ignored and 2 is returned without touching the
        // config manager.
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            return 2; // Debug 模式下固定返回 2
        }
        int ret = 0;
        try {
            ret = OxAdConfigManager.getInstance().getEventLevel();
        } catch (Throwable e) {
            Logger.info("getEventLevel Error: " + e.getMessage());
            return 0;
        }
        // Only -1 is mapped to 0; any other value from the config passes through unchanged.
        if (ret == -1) {
            ret = 0;
        }
        return ret;
    }

    public static int getDepthUserLevel() {
        try{
            return OxAdConfigManager.getInstance().getDepthUserLevel();
        } catch (Throwable e) {
            // Reached on the same null-manager case as getEventLevel, yielding 400 instead of a
            // config value.
            Logger.info("Config DepthUserLevel is null; Error : " + e.getMessage());
            return 400;
        }
    }

    /**
     * 获取允许收集的关键词类型
     * @return 位标志，取值 0-63
     */
    public static @IntRange(from = 0, to = 63) int getAllowedKeywordType() {
        // With the key absent, 0 means no keyword-type bit is set.
        return getInt("adsdk_keyword_type", 0);
    }

    public static double getAdLtvMedium() {
        return getDouble("adsdk_ltv_medium", 0.5);
    }

    public static double getAdLtvHigh() {
        return getDouble("adsdk_ltv_high", 2d);
    }

    public static int getDaysOfNewUser() {
        return getInt("adsdk_days_of_new_user", 1);
    }

    public static String getUacCampaign() {
        return getString("adsdk_uac_campaign", "default_campaign");
    }

    public static boolean isMemoryLimitReached(AdUnitConfig config) {
        int cfgMem = config.getMemoryLimit();
        // A negative limit turns the check off, so the limit can never be reported as reached.
        if (cfgMem < 0) {
            return false;
        }
        return AppUtils.getAvailableMemory() < cfgMem;
    }

    private static int getEventsBannedAdFormats() {
        return getInt("adsdk_events_banned_ad_formats", 0);
    }

    public static boolean isEventsBanned(int adFormat) {
        int eventsBan = getEventsBannedAdFormats();
        // Zero or a negative mask means no ad format has events banned.
        if (eventsBan <= 0) {
            return false;
        }
        // Every bit of adFormat must be set in the mask: with mask 6 (binary 110), format 2 gives
        // 6&2=2 and is banned, format 1 gives 0 and is not, and format 3 gives 2, not 3, so it is
        // not banned either.
        return (eventsBan & adFormat) == adFormat;
    }

    /**
     * "adsdk_keywords" holds a JSON array such as ["travel","food"]. Empty entries are dropped, and
     * a parse error keeps what was collected before it.
     */
    public static @NonNull List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        String namesJsonStr = getString("adsdk_keywords", null);
        if (!TextUtils.isEmpty(namesJsonStr)) {
            try {
                JSONArray jsonArray = new JSONArray(namesJsonStr);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String item = jsonArray.getString(i);
                    if (!TextUtils.isEmpty(item)) {
                        keywords.add(item);
                    }
                }
            } catch (Exception e) {
                Logger.error("Parse adsdk_keywords failed: " + e.getMessage());
            }
        }
        return keywords;
    }

    /**
     * The default is handed through unchanged and may be null, as getKeywords passes it.
     */
    public static @Nullable String getString(@NonNull String key, String defaultValue) {
        return AdConfigReader.getInstance().getString(key, defaultValue);
    }

    public static double getDouble(@NonNull String key, double defaultValue) {
        return AdConfigReader.getInstance().getDouble(key, defaultValue);
    }

    public static int getInt(@NonNull String key, int defaultValue) {
        return AdConfigReader.getInstance().getInt(key, defaultValue);
    }

    public static boolean getBool(@NonNull String key, boolean defaultValue) {
        return AdConfigReader.getInstance().getBool(key, defaultValue);
    }

    public static String getPrilaRenConfig() {
        return AdConfigReader.getInstance().getString("ADSDK_Config", "");
    }

    public static boolean isAdSdkReviewing() {
        // True only for the exact string "1"; with the key absent the default "2" yields false.
        return "1".equals(AdConfigReader.getInstance().getString("ADSDK_Reviewing", "2"));
    }
}
