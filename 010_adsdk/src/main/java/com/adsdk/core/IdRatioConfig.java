/*
 * Pairs a string id with a float ratio; the fields are public and non-final, so they can change
 * after construction despite the getters.
 */
package com.adsdk.core;

public class IdRatioConfig {
    public String id;
    public float ratio;

    public IdRatioConfig(String id, float ratio) {
        this.id = id;
        this.ratio = ratio;
    }

    public String getId() {
        return id;
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    public String toString() {
        return "IdRatioConfig{" +
                "id='" + id + '\'' +
                ", ratio=" + ratio +
                '}';
    }
}
