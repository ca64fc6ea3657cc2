/*
 * Holds one id and its weight from a day entry parsed by DynamicConfigManager; toString feeds the
 * status log.
 */
package com.adsdk.core;

/**
 * ID和权重配置数据类
 */
public class IdRatioConfig {
    public String id;      // ID字符串
    public float ratio;    // 权重（支持整数和浮点数）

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
