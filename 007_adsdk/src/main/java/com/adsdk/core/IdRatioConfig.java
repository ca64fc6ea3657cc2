/*
 * One item id paired with its ratio, as produced by DynamicConfigManager.parseItems and used to
 * fill its lookup maps.
 */
package com.adsdk.core;

public class IdRatioConfig {
    public String id;
    public float ratio;

    public IdRatioConfig(String str, float f) {
        this.id = str;
        this.ratio = f;
    }

    public String getId() {
        return this.id;
    }

    public float getRatio() {
        return this.ratio;
    }

    @Override
    public String toString() {
        return "IdRatioConfig{id='" + this.id + "', ratio=" + this.ratio + '}';
    }
}
