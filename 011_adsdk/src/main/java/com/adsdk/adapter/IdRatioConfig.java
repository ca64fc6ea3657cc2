/*
 * Holds an id together with its float ratio; the fields are public and mutable, while the getters
 * and toString only read them.
 */
package com.adsdk.adapter;

/**
 * ID与比例的配置类
 * 用于封装id及其占比ratio
 */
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
