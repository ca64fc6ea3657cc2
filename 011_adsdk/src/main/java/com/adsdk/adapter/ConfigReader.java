/*
 * Wraps OxAdConfig.INSTANCE lookups in a lazily created singleton so that a failure in that config
 * never reaches the caller. Each typed getter logs any Throwable and returns the caller's default
 * instead.
 */
package com.adsdk.adapter;

import com.prilaren.ad.config.OxAdConfig;

public class ConfigReader {

    public static volatile ConfigReader instance;

    public static ConfigReader getInstance() {
        // The unlocked first check skips locking once the instance exists. The second check inside
        // the lock stops two threads that both saw null from each creating an instance, and the
        // volatile field makes the finished instance visible to other threads.
        if (instance == null) {
            synchronized (ConfigReader.class) {
                if (instance == null) {
                    instance = new ConfigReader();
                }
            }
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getInt(key, defaultValue);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getString(key, defaultValue);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getDouble(key, defaultValue);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getBool(key, defaultValue);
        } catch (Throwable e) {
            AdLog.logError("Internal error in OxAdConfig:" + e);
        }
        return defaultValue;
    }
}
