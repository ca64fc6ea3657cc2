/*
 * Keeps extra parameters in a static string map shared by the whole process. addExtraParameterMap
 * writes into that map, and getExtraParameterMap returns the same map.
 */
package com.adsdk.android.ads;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.core.AdLog;

import java.util.HashMap;
import java.util.Map;

public class OxExtraParameters {

    private static Map<String, String> oxExtraParameterMap = new HashMap<>();

    public static final String PRILAREN_DDL = "prilaren_ddl";

    private OxExtraParameters() {
        oxExtraParameterMap = new HashMap<>();
    }

    /**
     * An empty or null key or value only triggers a warning; the pair is stored anyway, and a
     * repeated key replaces its earlier value.
     */
    public static void addExtraParameterMap(String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLog.warn("Extra Parameter key or value is empty key: " + key + ", value : " + value);
        }
        oxExtraParameterMap.put(key, value);
    }

    @NonNull
    public static Map<String, String> getExtraParameterMap() {
        return oxExtraParameterMap;
    }
}
