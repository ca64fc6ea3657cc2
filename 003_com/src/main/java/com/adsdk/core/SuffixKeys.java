/*
 * Suffixes appended directly to an ad unit name to form user value keys, as saveUserValue does
 * with targetUserValueKey.
 */
package com.adsdk.core;

public abstract class SuffixKeys {
    public static String ecpmKey = "uv_ecpm";

    public static String revenueKey = "uv_revenue";

    public static String countKey = "uv_count";

    public static String qCountKey = "uv_q_count";

    public static String firstDurationKey = "uv_first_duration";

    public static String targetUserValueKey = "uv_target_user_value";
}
