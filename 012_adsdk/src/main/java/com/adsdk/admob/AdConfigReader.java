/*
 * Reads typed values from the shared OxAdConfig instance through a lazily created singleton. Each
 * getter returns the configured value for the key, or falls back to the caller's default when the
 * config lookup throws, logging the error instead of propagating it.
 */
package com.adsdk.admob;

import com.prilaren.ad.config.OxAdConfig;

public class AdConfigReader {

    public static volatile AdConfigReader instance;

    /**
     * Double-checked locking on the volatile field means at most one instance is built, even when
     * several threads call this at first use.
     */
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

    /**
     * Any Throwable from the config, including Errors, is caught, so callers always get a value;
     * the same fallback pattern repeats in the three getters below.
     */
    public int getInt(String key, int defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getInt(key, defaultValue);
        } catch (Throwable throwable) {
            AdLogger.error("Internal error in OxAdConfig:" + throwable);
        }
        return defaultValue;
    }

    public String getString(String key, String default_value) {
        try {
            return OxAdConfig.INSTANCE.getString(key, default_value);
        } catch (Throwable throwable) {
            AdLogger.error("Internal error in OxAdConfig:" + throwable);
        }
        return default_value;
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getDouble(key, defaultValue);
        } catch (Throwable throwable) {
            AdLogger.error("Internal error in OxAdConfig:" + throwable);
        }
        return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getBool(key, defaultValue);
        } catch (Throwable throwable) {
            AdLogger.error("Internal error in OxAdConfig:" + throwable);
        }
        return defaultValue;
    }


}
