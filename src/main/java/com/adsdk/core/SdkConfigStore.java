package com.adsdk.core;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;

/**
 * The remote key-value store read by OxRemoteConfigHelper: Firebase Remote Config. Only a value
 * fetched from the remote counts; a missing key, Firebase's own default or static value, a value of
 * the wrong type or any error gives the caller's default.
 */
public class SdkConfigStore {
    public static volatile SdkConfigStore instance;

    public static SdkConfigStore getInstance() {
        if (instance == null) {
            synchronized (SdkConfigStore.class) {
                if (instance == null) {
                    instance = new SdkConfigStore();
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        FirebaseRemoteConfigValue value = getRemoteValue(key);
        try {
            return value != null ? value.asString() : defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * The long is cast to int, so values beyond the int range wrap.
     */
    public int getInt(String key, int defaultValue) {
        FirebaseRemoteConfigValue value = getRemoteValue(key);
        try {
            return value != null ? (int) value.asLong() : defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public double getDouble(String key, double defaultValue) {
        FirebaseRemoteConfigValue value = getRemoteValue(key);
        try {
            return value != null ? value.asDouble() : defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    public boolean getBool(String key, boolean defaultValue) {
        FirebaseRemoteConfigValue value = getRemoteValue(key);
        try {
            return value != null ? value.asBoolean() : defaultValue;
        } catch (IllegalArgumentException e) {
            return defaultValue;
        }
    }

    /**
     * Null unless the key holds a value whose source is the remote.
     */
    public final FirebaseRemoteConfigValue getRemoteValue(String key) {
        try {
            FirebaseRemoteConfigValue value = FirebaseRemoteConfig.getInstance().getAll().get(key);
            if (value == null || value.getSource() != FirebaseRemoteConfig.VALUE_SOURCE_REMOTE) {
                return null;
            }
            return value;
        } catch (Exception e) {
            Logger.error("Internal error in OxAdConfig:" + e);
            return null;
        }
    }
}
