/*
 * Lazily created singleton that reads typed config values through OxAdConfig.INSTANCE and shields
 * callers from its failures. If a lookup throws anything, each getter logs it and returns the
 * caller's default. Obtain it with getInstance; it holds no state besides the shared instance.
 */
package com.adsdk.core;

import com.prilaren.ad.config.OxAdConfig;

public class AdConfigManager {
    public static volatile AdConfigManager instance;

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the second
     * null check stops two racing threads from each creating an instance.
     */
    public static AdConfigManager getInstance() {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getInt(key, defaultValue);
        } catch (Throwable t) {
            AdLog.logError("Internal error in OxAdConfig:"
                    +t);
        }
        return defaultValue;
    }

    public String getString(String key, String defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getString(key, defaultValue);
        } catch (Throwable t) {
            AdLog.logError("Internal error in OxAdConfig:"
                    +t);
        }
        return defaultValue;
    }

    public double getDouble(String key, double defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getDouble(key, defaultValue);
        } catch (Throwable t) {
            AdLog.logError("Internal error in OxAdConfig:"
                    +t);
        }
        return defaultValue;
    }

    public boolean getBool(String key, boolean defaultValue) {
        try {
            return OxAdConfig.INSTANCE.getBool(key, defaultValue);
        } catch (Throwable t) {
            AdLog.logError("Internal error in OxAdConfig:"
                    +t);
        }
        return defaultValue;
    }
}
