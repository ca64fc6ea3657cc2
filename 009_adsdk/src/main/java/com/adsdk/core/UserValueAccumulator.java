/*
 * Interface for clearing, storing and reading float amounts keyed by strings.
 */
package com.adsdk.core;

public interface UserValueAccumulator {
    void clear();
    void putFloat(float amount, String key);
    float getFloat(String key);
}
