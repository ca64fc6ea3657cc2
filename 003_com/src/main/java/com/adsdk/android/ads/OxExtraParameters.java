/*
 * Holds one process-wide map of extra key-value parameters that callers add to through the static
 * methods and read back as the live map.
 */
package com.adsdk.android.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.core.Logger;

import java.util.HashMap;
import java.util.Map;

public class OxExtraParameters {
    public static final String PRILAREN_DDL = "prilaren_ddl";

    private static Map<String, String> oxExtraParameterMap = new HashMap<>();

    private OxExtraParameters() {
        oxExtraParameterMap = new HashMap<>();
    }

    /**
     * An empty or null key or value is only logged and is still stored. A repeated key replaces
     * its earlier value.
     */
    public static void addExtraParameterMap(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            Logger.warn("Extra Parameter key or value is empty key: " + key + ", value : " + value);
        }
        oxExtraParameterMap.put(key, value);
    }

    public static @NonNull
    Map<String, String> getExtraParameterMap() {
        return oxExtraParameterMap;
    }
}
