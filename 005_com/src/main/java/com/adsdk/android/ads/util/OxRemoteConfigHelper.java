/*
 * Reads ad SDK settings from Firebase Remote Config through four typed getters that share one
 * rule. Each starts from the caller's default, replaces it with a value of the matching type from
 * AdSdkConfig's remote-config defaults map, and replaces that only with a value whose source is
 * remote. Any exception, or a remote value that will not convert, falls back to the default
 * reached so far. The public accessors wrap these getters with fixed keys and defaults.
 * saveGdprTool writes its result into GdprPreferences, and getEventLevel also consults
 * EventTracker and a meta-data int read through SdkUtils.
 */
package com.adsdk.android.ads.util;

import android.text.TextUtils;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.gdpr.GDPRTool;
import com.adsdk.core.EventTracker;
import com.adsdk.core.GdprPreferences;
import com.adsdk.core.Logger;
import com.adsdk.core.SdkUtils;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * ox-sdk 通用配置，sdk 属性配置
 */
public class OxRemoteConfigHelper {

    private static final String META_OX_SDK_EVENT_LEVEL = "ox.sdk.event.level";

    /**
     * 强制指定mediation
     *
     * @return Nullable
     */
    @Nullable
    public static Mediation getMediation() {
        // The -1 default, or any number that Mediation.Companion does not contain, yields null.
        int intKey = getInt("ad_md_style", -1);
        if (Mediation.Companion.contains(intKey)) {
            return Mediation.Companion.valueOf(intKey);
        }
        return null;
    }

    /**
     * @return 是否强转adunit mediation与gdpr mediation
     */
    public static boolean isForceSwitchMediation() {
        return getBool("adsdk_force_switch_md", false);
    }

    public static void saveGdprTool() {
        // Without a context nothing is written, so any previously saved tool stays as it was.
        if (AdSdkConfig.instance.getContextOrNull() == null) {
            Logger.logError("Ignoring save gdpr tool since context is null");
            return;
        }
        // Only the exact, case-sensitive strings Max and UMP map to a tool; any other value stores
        // null.
        String gdprMediation = getString("adsdk_gdpr_style", "");
        GDPRTool gdprTool = null;
        if ("Max".equals(gdprMediation)) {
            gdprTool = GDPRTool.MAX;
        } else if ("UMP".equals(gdprMediation)) {
            gdprTool = GDPRTool.GOOGLE_UMP;
        }
        Logger.log("Save gdpr tool:" + (gdprTool == null ? "null" : gdprTool.name()));
        GdprPreferences.INSTANCE.setGdprTool(gdprTool);
    }

    public static int getEventLevel() {
        // While EventTracker is enabled the level is always 2, and meta-data and remote config are
        // not read.
        if (EventTracker.INSTANCE.getEnabled()) {
            return 2;
        }
        try {
            // A meta-data value counts only if it is 0 to 3. A value of 5, a missing value, or any
            // throwable falls through to the remote key adsdk_log_level with default 0.
            Integer level = SdkUtils.getMetaInt(AdSdkConfig.context, META_OX_SDK_EVENT_LEVEL);
            if (level != null) {
                Logger.log("ox.sdk.event.level : " + level);
                if (level == 0 || level == 1 || level == 2 || level == 3) {
                    Logger.log("return : " + level);
                    return level;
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
     * @return 返回允许的keyword类型
     */
    @IntRange(from = 0, to = 63)
    public static int getAllowedKeywordType() {
        return getInt("adsdk_keyword_type", 0);
    }

    public static double getAdLtvMedium() {
        return getDouble("adsdk_ltv_medium", 0.5);
    }

    public static double getAdLtvHigh() {
        return getDouble("adsdk_ltv_high", 2.0);
    }

    /**
     * @return 满多少天非新用户
     */
    public static int getDaysOfNewUser() {
        return getInt("adsdk_days_of_new_user", 1);
    }

    public static String getUacCampaign() {
        return getString("adsdk_uac_campaign", "default_campaign");
    }

    private static int getMemoryLimit(AdFormat adFormat) {
        // Formats without a case below, such as OPEN_ADS, look up this placeholder key instead.
        String memKey = "meaningless_place_holder";
        switch (adFormat) {
            case BANNER:
                memKey = "adsdk_memory_limit_banner";
                break;
            case MREC:
                memKey = "adsdk_memory_limit_mrec";
                break;
            case NATIVE:
                memKey = "adsdk_memory_limit_native";
                break;
            case INTERSTITIAL:
                memKey = "adsdk_memory_limit_inter";
                break;
            case REWARDED:
                memKey = "adsdk_memory_limit_rewarded";
                break;
            default:
                break;
        }

        // A result of -1 means no limit is configured for the format.
        return getInt(memKey, -1);
    }

    /**
     * 不同类型广告可设定不同的内存阈值
     *
     * @param adFormat 广告类型
     * @return 当前内存是否达到rc设定值
     */
    public static boolean isMemoryLimitReached(AdFormat adFormat) {
        // A negative limit disables the check. Otherwise a limit of 200 returns true when
        // getAvailableAppMemory2 reports 150, and false when it reports 250.
        int minMem = getMemoryLimit(adFormat);
        if (minMem < 0) {
            return false;
        }

        return SdkUtils.getAvailableAppMemory2() < minMem;
    }

    /**
     * @return the flags of ad formats whose events are banned
     */
    private static int getEventsBannedAdFormats() {
        return getInt("adsdk_events_banned_ad_formats", 0);
    }

    /**
     * @param adFormatFlag ad format flag
     * @return the events for the formats are banned
     */
    public static boolean isEventsBanned(int adFormatFlag) {
        int flags = getEventsBannedAdFormats();
        // Flags of zero or less ban nothing. Otherwise every bit of adFormatFlag must be set: with
        // flags 6 (binary 110), flags 2 and 4 are banned, but 3 is not, since bit 1 is clear.
        if (flags <= 0) {
            return false;
        }
        return (flags & adFormatFlag) == adFormatFlag;
    }

    /**
     * 返回用户标签
     */
    @NonNull
    public static List<String> getKeywords() {
        List<String> keywords = new ArrayList<>();
        // json格式定义完整的keyword, 类似：["travel","food"]
        final String json = OxRemoteConfigHelper.getString("adsdk_keywords", null);
        if (TextUtils.isEmpty(json)) {
            return keywords;
        }
        try {
            // Empty entries are skipped, so ["travel","","food"] gives [travel, food]. On
            // malformed JSON the exception is swallowed and the entries parsed before it are kept.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                final String key = array.getString(i);
                if (!TextUtils.isEmpty(key)) {
                    keywords.add(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return keywords;
    }

    /**
     * 根据{@code key}从{@link FirebaseRemoteConfig}中读取数据。
     *
     * @param key  键。
     * @param def  默认值。
     * @return 读取到的数据，如果{@code key}没有对应的值，则返回{@code def}。
     */
    @Nullable
    public static String getString(@NonNull String key, @Nullable String def) {
        try {
            // Precedence runs from the caller's def, to a String in the defaults map, to a
            // remote-sourced value; an entry of another type in the map is ignored.
            final Map<String, Object> defaultsMap = AdSdkConfig.instance.getRemoteConfigDefaults();
            if (defaultsMap.containsKey(key)) {
                final Object object = defaultsMap.get(key);
                if (object instanceof String) {
                    def = (String) object;
                }
            }

            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            final Map<String, FirebaseRemoteConfigValue> valueHashMap = config.getAll();
            final FirebaseRemoteConfigValue value = valueHashMap.get(key);
            if (value == null) {
                return def;
            }
            // Firebase values from in-app defaults or static sources are ignored, so def wins over
            // them.
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return def;
            }

            try {
                return value.asString();
            } catch (IllegalArgumentException ignore) {
                return def;
            }
        } catch (Exception ignore) {
        }

        // Reached when anything above throws, for example getRemoteConfigDefaults or getInstance;
        // def may already hold the map value by then.
        return def;
    }

    /**
     * 根据{@code key}从{@link FirebaseRemoteConfig}中读取数据。
     *
     * @param key 键。
     * @param def 默认值。
     * @return 读取到的数据，如果{@code key}没有对应的值，则返回{@code def}。
     */
    public static double getDouble(@NonNull String key, double def) {
        try {
            final Map<String, Object> defaultsMap = AdSdkConfig.instance.getRemoteConfigDefaults();
            if (defaultsMap.containsKey(key)) {
                final Object object = defaultsMap.get(key);
                // Only Double or Float entries override def, so an Integer entry of 1 leaves the
                // caller's default in place.
                if (object instanceof Double || object instanceof Float) {
                    def = ((Number) object).doubleValue();
                }
            }

            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            final Map<String, FirebaseRemoteConfigValue> valueHashMap = config.getAll();
            final FirebaseRemoteConfigValue value = valueHashMap.get(key);
            if (value == null) {
                return def;
            }
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return def;
            }

            try {
                return value.asDouble();
            } catch (IllegalArgumentException ignore) {
                return def;
            }
        } catch (Exception ignore) {
        }

        return def;
    }

    /**
     * 根据{@code key}从{@link FirebaseRemoteConfig}中读取数据。
     *
     * @param key 键。
     * @param def 默认值。
     * @return 读取到的数据，如果{@code key}没有对应的值，则返回{@code def}。
     */
    public static int getInt(@NonNull String key, int def) {
        try {
            final Map<String, Object> defaultsMap = AdSdkConfig.instance.getRemoteConfigDefaults();
            if (defaultsMap.containsKey(key)) {
                final Object object = defaultsMap.get(key);
                // Integer and Long entries both count; a Long is narrowed with intValue, keeping
                // only its low 32 bits.
                if (object instanceof Integer || object instanceof Long) {
                    def = ((Number) object).intValue();
                }
            }

            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            final Map<String, FirebaseRemoteConfigValue> valueHashMap = config.getAll();
            final FirebaseRemoteConfigValue value = valueHashMap.get(key);
            if (value == null) {
                return def;
            }
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return def;
            }

            try {
                // asLong throws for text such as 1.5, which returns def; a remote 4294967297 is
                // narrowed by the cast to 1.
                return (int) value.asLong();
            } catch (IllegalArgumentException ignore) {
                return def;
            }
        } catch (Exception ignore) {
        }

        return def;
    }

    /**
     * 根据{@code key}从{@link FirebaseRemoteConfig}中读取数据。
     *
     * @param key 键。
     * @param def 默认值。
     * @return 读取到的数据，如果{@code key}没有对应的值，则返回{@code def}。
     */
    public static boolean getBool(@NonNull String key, boolean def) {
        try {
            final Map<String, Object> defaultsMap = AdSdkConfig.instance.getRemoteConfigDefaults();
            if (defaultsMap.containsKey(key)) {
                final Object object = defaultsMap.get(key);
                // Only a Boolean entry replaces def; a String such as true in the map is ignored.
                if (object instanceof Boolean) {
                    def = (boolean) object;
                }
            }

            final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
            final Map<String, FirebaseRemoteConfigValue> valueHashMap = config.getAll();
            final FirebaseRemoteConfigValue value = valueHashMap.get(key);
            if (value == null) {
                return def;
            }
            if (value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return def;
            }

            try {
                // Text that asBoolean cannot read as a boolean throws IllegalArgumentException and
                // returns def.
                return value.asBoolean();
            } catch (IllegalArgumentException ignore) {
                return def;
            }
        } catch (Exception ignore) {
        }

        return def;
    }
}
