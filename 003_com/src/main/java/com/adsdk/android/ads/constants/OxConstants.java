/*
 * Groups string and numeric constants in nested holder classes that cannot be instantiated:
 * extra-parameter keys for the SDK, a preferences file name, a separator, message text for ad
 * load, listener and show errors, and ad response keys with a display-check delay.
 */
package com.adsdk.android.ads.constants;

public final class OxConstants {

    /**
     * The private constructor keeps this holder from being instantiated, and each nested holder
     * below does the same.
     */
    private OxConstants() {
    }

    /**
     * SDK-level constants: the Max keys name entries in an extra-parameter map, and the nested
     * error groups hold plain message text.
     */
    public static final class Sdk {

        private Sdk() {
        }

        /**
         * Max ids disable cache key in extra parameter
         */
        public static final String MAX_DISABLE_CACHE_PARAM_KEY = "disable_b2b_ad_unit_ids";
        /**
         * Max retry disable key in extra parameter
         */
        public static final String MAX_DISABLE_AUTO_RETRIES = "disable_auto_retries";

        /**
         * Max extra parameter key
         */
        public static final String MAX_EXTRA_PARAMETER_KEY = "jC7Fp";

        /**
         * Shared Preferences file name
         */
        public static final String SHARED_PREFERENCES_FILE_NAME = "prilaren_preferences";

        /**
         * Separator for joined values
         */
        public static final String SEPARATE_CHART = ",";

        /**
         * loadAdInternal ids size is 0
         */
        public static final String MAX_EXTRA_IDS_SIZE_NULL = "loadAdInternal ids size is 0";

        /**
         * Reason strings for an ad load that failed or a show that was blocked; changing a value
         * changes any message built from it.
         */
        public static final class AdLoadError {

            private AdLoadError() {
            }


            public static final String AD_LOAD_RESTRICT = "Ad Load Restrict";
            public static final String AD_SHOW_RESTRICT = "Ad Show Restrict";

            public static final String AD_LOAD_NO_IDS = "No filtered ids";
            public static final String AD_LOAD_URL_RESTRICT = "URL restrict";
            public static final String AD_LOAD_NO_VALID_TASKS = "No valid tasks";
            /**
             * The 70S appears only in the name and the text; no timeout duration is defined here.
             */
            public static final String AD_LOAD_TIMEOUT_70S = "Load timeout 70S";

            public static final String AD_LOAD_EXCEPTION_IN_SUCCESS_HANDLER = "Exception in success handler";
            public static final String AD_LOAD_ALL_TASKS_FAILED = "All tasks failed";
            public static final String AD_LOAD_CONFIG_IS_NULL = "The configuration for this AdUnitName is empty";
            public static final String AD_LOAD_SDK_INIT_FAIL = "SDK init fail";
        }


        /**
         * Messages for a listener that is null and for a load whose status is still idle.
         */
        public static final class AdListenError {
            private AdListenError() {
            }

            public static final String LISTENER_NULL = "listener is null";
            public static final String LOAD_STATUS_IDLE = "load status idle";
        }

        public static final class AdShowLimitation {
            private AdShowLimitation() {
            }

            public static final String AD_NOT_READY = "Ad Not Ready";
            public static final String AD_CONTAINER_NOT_FOUND = "Ad Container Not Found";
        }
    }

    /**
     * Constants tied to single ads: a key for the Amazon ad response, a key for its error, and a
     * display-check delay of 10000 ms, which is 10 seconds.
     */
    public static final class Ad {

        private Ad() {
        }

        /**
         * The response and the error use distinct keys, so both entries can be held side by side
         * without overwriting each other.
         */
        public static final String AMAZON_AD_RESPONSE_KEY = "amazon_ad_response";
        public static final String AMAZON_AD_ERROR_KEY = "amazon_ad_error";


        /**
         * Delay before the ad display check, in milliseconds
         */
        public static final long DISPLAY_CHECK_DELAY_MS = 10000;


    }


}
