/*
 * Reads SDK tuning values from the remote config store held by AdConfigManager, pairing each fixed
 * key with a fallback that is returned when the key is absent. getRemoteString, getString, getInt,
 * getDouble and getBool are the only routes to the store, and every other method builds on them. A
 * few getters add local logic: the event level checks debug mode and manifest metadata before
 * remote config, the memory and event-ban checks compare remote thresholds or bit masks against
 * runtime values, and the per-unit lookups derive a key suffix from an ad unit id list string.
 * saveGdprTool persists the remote consent-tool choice into GdprPreferences.
 */
package com.adsdk.android.ads.config;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdConfigManager;
import com.adsdk.core.AdLog;
import com.adsdk.core.Strategy;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.android.ads.gdpr.GdprPreferences;
import com.adsdk.android.ads.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OxRemoteConfigHelper {

    private static final String META_OX_SDK_EVENT_LEVEL = "ox.sdk.event.level";

    /**
     * Precedence is debug mode first (always 3), then manifest metadata if it is 0, 1, 2 or 3,
     * then remote "adsdk_log_level" defaulting to 0; for example metadata 5, or an exception while
     * reading it, falls through to the remote value.
     */
    public static int getEventLevel() {
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            return 3;
        }
        try {
            int metaEventLevel = AppUtils.getIntMeta(OxAdSdkManager.getInstance().getContext(), META_OX_SDK_EVENT_LEVEL);
            AdLog.logDebug(META_OX_SDK_EVENT_LEVEL + " : " + metaEventLevel);
            if (metaEventLevel == 0 || metaEventLevel == 1 || metaEventLevel == 2 || metaEventLevel == 3) {
                AdLog.logDebug("return : " + metaEventLevel);
                return metaEventLevel;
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
     * Bit mask of allowed keyword types.
     */
    @IntRange(from = 0L, to = 63L)
    public static int getAllowedKeywordType() {
        // The default 0 means no keyword type bits are set; the IntRange annotation is only a lint
        // hint, so the remote value is returned unclamped.
        return getInt("adsdk_keyword_type", 0);
    }

    /**
     * The medium and high LTV thresholds default to 0.5 and 2 respectively when remote config
     * lacks them.
     */
    public static double getAdLtvMedium() {
        return getDouble("adsdk_ltv_medium", 0.5);
    }

    public static double getAdLtvHigh() {
        return getDouble("adsdk_ltv_high", 2);
    }

    public static int getDaysOfNewUser() {
        return getInt("adsdk_days_of_new_user", 1);
    }

    public static String getUacCampaign() {
        return getString("adsdk_uac_campaign", "default_campaign");
    }

    /**
     * An unrecognised format keeps the placeholder key, so its result comes from whatever the
     * store holds for that key, normally the -1 default; a null format makes the String switch
     * throw NullPointerException.
     */
    private static int getMemoryLimit(String adFormat) {
        String key = "meaningless_place_holder";
        switch (adFormat) {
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
        }
        return getInt(key, -1);
    }

    /**
     * A negative limit, including the -1 default, disables the check; otherwise, with a limit of
     * 200 and 150 available, this returns true, so the remote value must use the same units as
     * AppUtils.getAvailableMemory.
     */
    public static boolean isMemoryLimitReached(String adFormat) {
        int targetAppAvailableMemory = getMemoryLimit(adFormat);
        if (targetAppAvailableMemory < 0) {
            return false;
        }
        if (AppUtils.getAvailableMemory() < targetAppAvailableMemory) {
            return true;
        }
        return false;
    }


    // Bit mask of ad formats whose events are banned.
    private static int getEventsBannedAdFormats() {
        return getInt("adsdk_events_banned_ad_formats", 0);
    }


    /**
     * Returns true only when every bit of adFormats is set in the banned mask: with mask 5
     * (0b101), adFormats 4 gives 5&4=4 and is banned, while adFormats 6 gives 4≠6 and is not; a
     * non-positive mask bans nothing, and adFormats 0 counts as banned whenever the mask is
     * positive.
     */
    public static boolean isEventsBanned(int adFormats) {
        int eventsBannedAdFormats = getEventsBannedAdFormats();
        if (eventsBannedAdFormats <= 0) {
            return false;
        }
        if ((eventsBannedAdFormats & adFormats) == adFormats) {
            return true;
        }
        return false;
    }

    /**
     * Matching is exact and case-sensitive, so any other value, including a missing key, stores
     * null in GdprPreferences.
     */
    public static void saveGdprTool() {
        String adsdk_gdpr_style = getRemoteString("adsdk_gdpr_style", "");

        GDPRTool gdprTool = null;
        if ("Max".equals(adsdk_gdpr_style)) {
            gdprTool = GDPRTool.MAX;
        } else if ("UMP".equals(adsdk_gdpr_style)) {
            gdprTool = GDPRTool.GOOGLE_UMP;
        }
        AdLog.logDebug("Save gdpr tool:" + (gdprTool == null ? "null" : gdprTool.name()));
        GdprPreferences.INSTANCE.saveGdprTool(gdprTool);
    }

    @NonNull
    public static List<String> getKeywords() {
        // Never returns null: missing or empty config yields an empty list, empty array items are
        // skipped, and a JSON parse error is logged and returns whatever was collected before it.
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
                e.printStackTrace();
            }
        }
        return keywords;
    }


    @Nullable
    public static String getRemoteString(@NonNull String key, @Nullable String defValue) {
        return AdConfigManager.getInstance().getString(key, defValue);
    }


    /**
     * Behaves the same as getRemoteString; the remote value is returned unchanged.
     */
    @Nullable
    public static String getString(@NonNull String key, String defaultValue) {
        return getRemoteString(key, defaultValue);
    }

    public static double getDouble(@NonNull String key, double defValue) {
        return AdConfigManager.getInstance().getDouble(key, defValue);
    }

    public static int getInt(@NonNull String key, int defValue) {
        return AdConfigManager.getInstance().getInt(key, defValue);
    }

    public static boolean getBool(@NonNull String key, boolean defValue) {
        return AdConfigManager.getInstance().getBool(key, defValue);
    }


    /**
     * The id lists are returned as raw strings with an empty default, so parsing them is left to
     * the caller.
     */
    public static String getDisableInterIds() {
        return getRemoteString("ad_disable_inter_Ids", "");
    }

    public static String getDisableRVIds() {
        return getRemoteString("ad_disable_rv_Ids", "");
    }

    public static String getAddInterIds() {
        return getRemoteString("ad_add_inter_Ids", "");
    }

    public static String getAddRVIds() {
        return getRemoteString("ad_add_rv_Ids", "");
    }

    public static String getNative2InterIds() {
        return getRemoteString("adsdk_native_interstitial_id", "");
    }


    /**
     * The caller supplies the fallback used when "config_prilaren_parallel" is absent.
     */
    public static int getParallelTasks(int defaultValue) {
        return getInt("config_prilaren_parallel", defaultValue);
    }

    public static int getReloadTime() {
        return getInt("adsdk_reload_time", 6);
    }

    public static String getNative2BannerId() {
        return getRemoteString("adsdk_native_banner_id", "");
    }

    public static String getDisableReload() {
        return getRemoteString("adsdk_disable_failed_reload", "");
    }

    public static String getDisableCloseReload() {
        return getRemoteString("adsdk_disable_close_reload", "");
    }

    public static int getCacheAdSize() {
        return getInt("adsdk_cache_ad_size", 3);
    }

    /**
     * The remote value is in seconds and is converted to milliseconds, so the default 60 becomes
     * 60000; int arithmetic wraps for values above 2147483.
     */
    public static int getTimeoutMill() {
        return getInt("adsdk_timeout_seconds", 60) * 1000;
    }

    /**
     * The key suffix strips brackets, commas and spaces from the id list string, so "[a, b]" looks
     * up "adsdk_multicall_dynamic_ab"; the three following lookups normalise ids the same way, and
     * a null argument throws NullPointerException.
     */
    public static String getExploredConfig(String adUnitIds) {
        String cuttingLine = adUnitIds.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        return getRemoteString("adsdk_multicall_dynamic_" + cuttingLine, "");
    }

    public static String getPangleID(String adUnitIds) {
        String cuttingLine = adUnitIds.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        return getRemoteString("adsdk_pangle_" + cuttingLine, "");
    }

    public static String getAlternateID(String adUnitIds) {
        String cuttingLine = adUnitIds.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        return getRemoteString("adsdk_alternate_" + cuttingLine, "");
    }

    public static String getShowStrategy(String adUnitIds) {
        String cuttingLine = adUnitIds.replace("[", "").replace("]", "").replace(",", "").replace(" ", "").trim();
        // Falls back to the value of Strategy.STRATEGY_MAX when no per-unit strategy is
        // configured.
        return getRemoteString("adsdk_show_strategy_" + cuttingLine, Strategy.STRATEGY_MAX.getValue());
    }

    public static String getIsExploredCacheModel() {
        return getRemoteString("adsdk_max_dynamic_cache_model", "High");
    }

    public static int getIsExploredIsDeleteCache() {
        return getInt("adsdk_max_dynamic_is_delete_cache", 0);
    }

    public static int getGeoConsent() {
        return getInt("adsdk_geo_consent", 0);
    }
}
