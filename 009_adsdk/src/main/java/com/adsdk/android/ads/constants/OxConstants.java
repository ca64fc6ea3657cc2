/*
 * Groups the SDK's fixed values into nested holder classes. Ad holds a display delay and two
 * response keys. Sdk holds preference, parameter and separator strings, plus further nested groups
 * of message texts for load failures, listener errors and show limits. Callers reach each value by
 * its nested path, such as OxConstants.Sdk.AdLoadError.AD_LOAD_NO_IDS.
 */
package com.adsdk.android.ads.constants;

public final class OxConstants {

    /**
     * The private constructor stops the holder from being instantiated, and every nested class
     * repeats this pattern, so these types only carry static constants.
     */
    private OxConstants() {}

    public static final class Ad {
        private Ad() {}
        /**
         * Delay in milliseconds, so 10_000L is ten seconds.
         */
        public static final long DISPLAY_CHECK_DELAY_MS = 10_000L;
        public static final String AMAZON_AD_RESPONSE_KEY = "amazon_ad_response";
        public static final String AMAZON_AD_ERROR_KEY = "amazon_ad_error";
    }

    public static final class Sdk {
        private Sdk() {}
        public static final String MAX_DISABLE_CACHE_PARAM_KEY = "disable_b2b_ad_unit_ids";
        public static final String SHARED_PREFERENCES_FILE_NAME = "prilaren_preferences";
        /**
         * This is a log message text rather than a key or parameter name, unlike the values around
         * it.
         */
        public static final String MAX_EXTRA_IDS_SIZE_NULL = "loadAdInternal ids size is 0";

        public static final String MAX_DISABLE_AUTO_RETRIES = "disable_auto_retries";

        public static final String MAX_EXTRA_PARAMETER_KEY = "jC7Fp";

        /**
         * A single comma used as a list separator, so splitting "a,b" on it yields the two entries
         * "a" and "b".
         */
        public static final String SEPARATE_CHART = ",";

        /**
         * Reasons for a failed ad load, stored as readable messages rather than codes. Any
         * comparison against them depends on the exact text.
         */
        public static final class AdLoadError {
            private AdLoadError() {}
            public static final String AD_SHOW_RESTRICT = "Ad Show Restrict";
            public static final String AD_LOAD_RESTRICT = "Ad Load Restrict";
            public static final String AD_LOAD_NO_IDS = "No filtered ids";
            public static final String AD_LOAD_NO_VALID_TASKS = "No valid tasks";
            /**
             * The "70S" in the name only mirrors the message text. The constant sets no timeout
             * itself.
             */
            public static final String AD_LOAD_TIMEOUT_70S = "Load timeout 70S";
            public static final String AD_LOAD_EXCEPTION_IN_SUCCESS_HANDLER = "Exception in success handler";
            public static final String AD_LOAD_ALL_TASKS_FAILED = "All tasks failed";
            public static final String AD_LOAD_CONFIG_IS_NULL = "The configuration for this AdUnitName is empty";
            public static final String AD_LOAD_SDK_INIT_FAIL = "SDK init fail";
        }

        public static final class AdListenError {
            private AdListenError() {}
            public static final String LISTENER_NULL = "listener is null";
            public static final String LOAD_STATUS_IDLE = "load status idle";
        }

        public static final class AdShowLimitation {
            private AdShowLimitation() {}
            public static final String AD_NOT_READY = "Ad Not Ready";
            public static final String AD_CONTAINER_NOT_FOUND = "Ad Container Not Found";
        }
    }
}
