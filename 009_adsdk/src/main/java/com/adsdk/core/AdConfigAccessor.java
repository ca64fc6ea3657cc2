package com.adsdk.core;

/**
 * Reads through to AdapterRegistry settings. Every getter returns the given default on any
 * Throwable, so callers never get an exception from here.
 */
public class AdConfigAccessor {

    /**
     * volatile for the double-checked locking in getInstance.
     */
    public static volatile AdConfigAccessor instance;

    public static AdConfigAccessor getInstance() {
        if (instance == null) {
            synchronized (AdConfigAccessor.class) {
                if (instance == null) {
                    instance = new AdConfigAccessor();
                }
            }
        }
        return instance;
    }

    public int getInt(String key, int defaultValue) {
        int value;
        try {
            value = AdapterRegistry.getSettings().getInt(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+error);
            value = defaultValue;
        }

        return value;
    }

    public String getString(String key, String defaultValue) {
        String value;
        try {
            value = AdapterRegistry.getSettings().getString(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+error);
            value = defaultValue;
        }

        return value;
    }

    public double getDouble(String key, double defaultValue) {
        double value;
        try {
            value = AdapterRegistry.getSettings().getDouble(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+ error);
            value = defaultValue;
        }

        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value;
        try {
            value = AdapterRegistry.getSettings().getBoolean(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+error);
            value = defaultValue;
        }

        return value;
    }
}
