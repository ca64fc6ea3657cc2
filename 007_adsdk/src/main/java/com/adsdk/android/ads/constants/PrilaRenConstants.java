/*
 * Shared constants for the ad SDK: the preferences file name, metadata and request-parameter keys,
 * list separators, and fixed message texts for load errors, show limits and listener errors.
 * Fields in an interface are implicitly public static final, so implementors and callers read them
 * directly.
 */
package com.adsdk.android.ads.constants;

public interface PrilaRenConstants {
    String SHARED_PREFERENCES_FILE_NAME = "prilaren_preferences";
    /**
     * Max
     */
    String META_MAX_SDK_KEY = "max.sdk.key";
    /**
     * 60 * 1000 is computed as the int 60000 and then widened to long, giving one minute in
     * milliseconds.
     */
    long MILLISECOND_OF_ONE_MINUTE = 60 * 1000;
    /**
     * This is also 60000 milliseconds, which is one minute, but held as an int rather than a long.
     */
    int LOAD_TIMEOUT = 1000 * 60;
    String META_KEY_PRIVACY_POLICY_LINK = "ox.privacy.policy.link";
    String META_KEY_CACHE_DISABLED_IDS = "ox.cache.disabled.ids";
    String MAX_EXTRA_PARAMETER_KEY = "jC7Fp";
    String MAX_DISABLE_CACHE_PARAM_KEY = "disable_b2b_ad_unit_ids";
    String MAX_DISABLE_AUTO_RETRIES = "disable_auto_retries";
    /**
     * These single-character separators are named for splitting or joining lists of values.
     */
    String SEPARATE_CHART = ",";
    String SEPARATE_CHART_COLON = ":";
    String SEPARATE_CHART_SEMICOLON = ";";

    /**
     * A class nested in an interface is implicitly public and static, so these texts are reached
     * as PrilaRenConstants.AdLoadError.X.
     */
    class AdLoadError {
        public static final String ADAPTER_REQUEST_TIMEOUT = "Adapter request timeout";
        /**
         * These two suffixes, a floor-timeout text and a code, are kept apart from the plain
         * adapter timeout message above.
         */
        public static final String ADAPTER_REQUEST_FLOOR_TIMEOUT = "_Floor_Timeout";
        public static final String ADAPTER_REQUEST_FLOOR_TIMEOUT_CODE = "_9999";
        public static final String AD_SHOW_RESTRICT = "Ad Show Restrict";
        public static final String AD_LOAD_RESTRICT = "Ad Load Restrict";
        public static final String AD_DISABLE_ID = "Ad Disable ID";
    }

    class AdShowLimitation {
        public static final String AD_NOT_READY = "Ad Not Ready";
        public static final String AD_IS_NULL = "Ad Is Null";
        public static final String AD_CONTAINER_NOT_FOUND = "Ad Container Not Found";
        public static final String REMOVE_ADS_BY_PURCHASE = "Remove ads by purchasing";
        public static final String NETWORK_UNAVAILABLE = "Network unavailable";
        /**
         * This has the same text as AdLoadError.AD_LOAD_RESTRICT, so the two cannot be told apart
         * by comparing strings.
         */
        public static final String AD_RESTRICT = "Ad Load Restrict";
    }

    class AdListenError {
        public static final String LISTENER_NULL = "listener is null";
        public static final String LOAD_STATUS_IDLE = "load status idle";
    }
}
