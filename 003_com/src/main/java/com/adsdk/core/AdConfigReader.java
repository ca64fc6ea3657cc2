/*
 * Reads typed settings by asking PluginRegistry for its config provider on every call and passing
 * the caller's default along, so each lookup uses whatever provider the registry returns at that
 * moment. The four getters share one shape. A null provider fails with a NullPointerException,
 * which the catch turns into the default value like any other failure. The error is printed only
 * while Logger is enabled.
 */
package com.adsdk.core;

import com.adsdk.android.ads.plugin.PluginRegistry;

/**
 * AdConfigReader = wrapper đọc config từ ConfigProvider.
 * - Dùng Singleton + DCL cho thread-safe.
 * - Không giữ reference lâu dài tới ConfigProvider.
 * - Luôn đọc mới từ PluginRegistry.getConfigProvider().
 * - Trả về defaultValue nếu có lỗi.
 */
public class AdConfigReader {
    /**
     * Volatile lets a thread that sees a non-null value in getInstance's unlocked first check also
     * see the fully constructed object.
     */
    public static volatile AdConfigReader instance;

    public static AdConfigReader getInstance() {
        if (instance == null) {
            synchronized (AdConfigReader.class) {
                if (instance == null) {
                    instance = new AdConfigReader();
                }
            }
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        try {
            // Catching Throwable rather than Exception also turns Errors thrown by the registry or
            // provider into the default value instead of letting them reach the caller.
            return PluginRegistry.getConfigProvider().getInt(key, defaultValue);
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        try {
            return PluginRegistry.getConfigProvider().getString(key, defaultValue);
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return PluginRegistry.getConfigProvider().getDouble(key, defaultValue);
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        try {
            return PluginRegistry.getConfigProvider().getBool(key, defaultValue);
        } catch (Throwable e) {
            Logger.error("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }
}
