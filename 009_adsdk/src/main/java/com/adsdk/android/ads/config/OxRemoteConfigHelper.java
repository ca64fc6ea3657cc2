/*
 * Static helpers that read ad SDK settings from three places: values taken from the loaded
 * OxAdConfigManager config, with fixed fallbacks when that manager is not initialised or throws;
 * fixed constants; and keyed lookups through AdConfigAccessor, each with a caller-supplied
 * default. The events ban mask and the memory check build on these lookups.
 */
package com.adsdk.android.ads.config;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.core.AdConfigAccessor;
import com.adsdk.core.AdLog;
import com.adsdk.core.AdUnitBaseConfig;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class OxRemoteConfigHelper {
    public static int getEventLevel() {
        // Debug mode forces level 2 and never consults the config.
        if (OxAdSdkManager.getInstance().isDebugEnabled()) {
            return 2;
        } else {
            try {
                
                // getInstance throws IllegalStateException before init or after release, and the
                // catch below turns that into level 0.
                int eventLevel = OxAdConfigManager.getInstance().getEventLevel();
                // -1 from the config is mapped to 0, so callers see 0 whether the level is unset
                // or the manager is unavailable.
                if (eventLevel == -1) {
                    
                    eventLevel = 0;
                }
                return eventLevel;
            } catch (Throwable e) {
                AdLog.debug("getEventLevel Error: " + e.getMessage());
                return 0;
            }
        }
    }

    public static int getDepthUserLevel() {
        try {
            
            return OxAdConfigManager.getInstance().getDepthUserLevel();
        } catch (Throwable e) {
            AdLog.debug("Config DepthUserLevel is null; Error : " + e.getMessage());
            // 400 matches the default OxAdConfigManager.getDepthUserLevel returns when no app
            // config is loaded.
            return 400;
        }
    }
    /**
     * Always returns 0, which lies inside the annotated 0..0x3f range.
     */
    @IntRange(from = 0x0, to = 0x3f)
    public static int getAllowedKeywordType() {
        return 0;
    }
    public static double getAdLtvMedium(){
        return 0.5;
    }
    public static double getAdLtvHigh(){
        return 2.0;
    }

    public static int getDaysOfNewUser() {
        return 1;
    }
    public static String getUacCampaign() {
        return "default_campaign";
    }
    public static boolean isMemoryLimitReached(AdUnitBaseConfig iba) {
        int memoryLimitLin = iba.getMemoryLimit();
        // A negative limit switches the check off, so the available memory is not even read.
        if (memoryLimitLin < 0) return false;
        long availableMemory = AppUtils.getAvailableMemory();
        // The limit is compared directly with AppUtils.getAvailableMemory, so both must use the
        // same unit.
        return availableMemory < memoryLimitLin;
    }

    private static int getEventsBannedAdFormats() {
        return getInt("adsdk_events_banned_ad_formats", 0);
    }

    /**
     * Bitmask test that passes only when every bit of adFormat is set in the mask. For example,
     * mask 6 with format 2 gives 6 & 2 = 2, so it is banned; with format 1 it gives 0, so it is
     * not.
     */
    public static boolean isEventsBanned(int adFormat) {
        int ebaf = getEventsBannedAdFormats();
        // A mask of 0, whether from the default or from the config, bans nothing.
        if (ebaf <= 0) return false;
        return (ebaf & adFormat) == adFormat;
    }
    @NonNull
    public static List<String> getKeywords() {
        List<String> keywordList = new ArrayList<>();
        return keywordList;
    }

    @Nullable
    public static String getString(@NonNull String key, String def) {
        return AdConfigAccessor.getInstance().getString(key, def);
    }

    public static double getDouble(@NonNull String key, double def) {
        return AdConfigAccessor.getInstance().getDouble(key, def);
    }

    public static int getInt(@NonNull String key, int def) {
        return AdConfigAccessor.getInstance().getInt(key, def);
    }

    public static boolean getBool(@NonNull String key, boolean def) {
        return AdConfigAccessor.getInstance().getBoolean(key, def);
    }

    public static String getPrilaRenConfig() {

        // Empty string is the default when the key is absent.
        return AdConfigAccessor.getInstance().getString("ADSDK_Config", "");
    }
}
