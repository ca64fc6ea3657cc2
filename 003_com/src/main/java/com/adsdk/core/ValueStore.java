/*
 * Contract for a float key-value store; putFloat takes the value before the key.
 */
package com.adsdk.core;

public interface ValueStore {
    float getFloat(String key);

    void putFloat(float value, String key);

    void clear();
}
