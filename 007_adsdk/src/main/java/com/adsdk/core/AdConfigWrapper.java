/*
 * Wraps OxAdConfig reads so config lookups never throw: each typed getter forwards the key and
 * default, and if OxAdConfig raises any Throwable it logs the error through AdLog and returns the
 * caller's default instead.
 */
package com.adsdk.core;

import com.prilaren.ad.config.OxAdConfig;

public class AdConfigWrapper {

    public static volatile AdConfigWrapper INSTANCE = null;

    /**
     * Double-checked locking: the volatile INSTANCE lets the unlocked first check see a fully
     * built object, and the second check inside the lock stops two threads that both saw null from
     * creating two wrappers.
     */
    public static AdConfigWrapper getInstance() {
        if (INSTANCE == null) {
            synchronized (AdConfigWrapper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AdConfigWrapper();
                }
            }
        }
        return INSTANCE;
    }

    public int getInt(String key, int defaultInt) {
        try {
            return OxAdConfig.INSTANCE.getInt(key, defaultInt);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdConfig:" + e);
            return defaultInt;
        }
    }

    public String getString(String key, String defaultString) {
        try {
            return OxAdConfig.INSTANCE.getString(key, defaultString);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdConfig:" + e);
            return defaultString;
        }
    }

    public double getDouble(String key, double defaultDouble) {
        try {
            return OxAdConfig.INSTANCE.getDouble(key, defaultDouble);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdConfig:" + e);
            return defaultDouble;
        }
    }

    public boolean getBool(String key, boolean defaultBool) {
        try {
            return OxAdConfig.INSTANCE.getBool(key, defaultBool);
        } catch (Throwable e) {
            AdLog.error("Internal error in OxAdConfig:" + e);
            return defaultBool;
        }
    }

}
