/*
 * Interface for reading int, string, double and boolean values by key, where each call passes its
 * own default value.
 */
package com.adsdk.core;

public interface ConfigReader {
    
    int getInt(String key, int defaultValue);
    
    String getString(String key, String defaultValue);
    
    double getDouble(String key, double defaultValue);

    boolean getBoolean(String key, boolean defaultValue);
}
