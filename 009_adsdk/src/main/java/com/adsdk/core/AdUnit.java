/*
 * Holds an ad unit name together with its AdUnitConfig. getName returns the key field, and both
 * fields stay publicly writable.
 */
package com.adsdk.core;

/**
 * Pairs an ad unit name (the lookup key) with its ad unit config.
 */
public class AdUnit {
    public String key;
    public AdUnitConfig config;

    public AdUnit(String key, AdUnitConfig config) {
        this.key = key;
        this.config = config;
    }

    public String getName() {
        return key;
    }

    public AdUnitConfig getConfig() {
        return config;
    }


}
