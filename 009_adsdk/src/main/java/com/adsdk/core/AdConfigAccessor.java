/*
 * Singleton wrapper that gives typed lookups by key against the PluginRegistry config provider.
 * Get the instance through getInstance. All four getters follow one pattern: look up the provider
 * afresh on each call, pass the key and the caller's default straight through, and on failure log
 * through AdLog and fall back to that default.
 */
package com.adsdk.core;

import com.adsdk.android.ads.plugin.PluginRegistry;

/**
 * Reads through to the PluginRegistry config provider. Every getter returns the given default on any
 * Throwable, so callers never get an exception from here.
 */
public class AdConfigAccessor {

    public static volatile AdConfigAccessor instance;

    /**
     * Double-checked locking on a volatile field, so concurrent first calls still build a single
     * instance.
     */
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
            // Any failure, including a null provider, lands in the catch and yields defaultValue.
            // Because the provider is fetched on every call, a provider registered later is still
            // used.
            value = PluginRegistry.getConfigProvider().getInt(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+error);
            value = defaultValue;
        }

        return value;
    }

    public String getString(String key, String defaultValue) {
        String value;
        try {
            value = PluginRegistry.getConfigProvider().getString(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+error);
            value = defaultValue;
        }

        return value;
    }

    public double getDouble(String key, double defaultValue) {
        double value;
        try {
            value = PluginRegistry.getConfigProvider().getDouble(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+ error);
            value = defaultValue;
        }

        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        boolean value;
        try {
            // The provider method for booleans is getBool, unlike the other three getters.
            value = PluginRegistry.getConfigProvider().getBool(key, defaultValue);
        } catch (Throwable error) {
            AdLog.error("Internal error in OxAdConfig:"+error);
            value = defaultValue;
        }

        return value;
    }
}
