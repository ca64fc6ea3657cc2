package com.adsdk.core;

/**
 * Pairs a lookup key with its ad unit config; the key has no getter.
 */
public class ConfigEntry {
    public String key;
    public AdUnitBaseConfig config;

    public ConfigEntry(String key, AdUnitBaseConfig config) {
        this.key = key;
        this.config = config;
    }

    public AdUnitBaseConfig getConfig() {
        return config;
    }


}
