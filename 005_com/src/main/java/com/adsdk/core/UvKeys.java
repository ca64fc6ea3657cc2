/*
 * Shared string constants: keys with a uv_ prefix, a key named is_use_def_seg, and a default
 * value.
 */
package com.adsdk.core;

public abstract class UvKeys {
    /**
     * These fields are public static but not final, so any code can reassign them.
     */
    public static String ECPM_KEY = "uv_ecpm";
    public static String REVENUE_KEY = "uv_revenue";
    public static String COUNT_KEY = "uv_count";
    public static String Q_COUNT_KEY = "uv_q_count";
    public static String FIRST_DURATION_KEY = "uv_first_duration";
    public static String TARGET_ECPM_KEY = "uv_target_ecpm";
    public static String defaultValue = "120";

    public static String USE_DEF_SEG_KEY = "is_use_def_seg";
}
