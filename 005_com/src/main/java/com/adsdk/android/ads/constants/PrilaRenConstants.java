/*
 * Shared string constants: manifest metadata keys, the preferences file name, and fixed reason and
 * error texts grouped in two nested classes.
 */
package com.adsdk.android.ads.constants;

public interface PrilaRenConstants {


    String META_MAX_SDK_KEY = "max.sdk.key"; //AppLovin MAX SDK key.
    String META_KEY_PRIVACY_POLICY_LINK = "ox.privacy.policy.link";
    String META_KEY_CACHE_DISABLED_IDS = "ox.cache.disabled.ids";//max禁用推广广告id
    String MAX_DISABLE_CACHE_PARAM_KEY = "disable_b2b_ad_unit_ids";//max禁用推广广告id
    String SHARED_PREFERENCES_FILE_NAME = "prilaren_preferences";

    /**
     * Human-readable reasons for an ad not being shown, such as a missing ad or container, no
     * network, or ads removed by a purchase.
     */
    class AdShowLimitation {
        public static final String AD_NOT_READY = "Ad Not Ready";
        public static final String AD_CONTAINER_NOT_FOUND = "Ad Container Not Found";

        public static final String NETWORK_UNAVAILABLE = "Network unavailable";
        public static final String REMOVE_ADS_BY_PURCHASE = "Remove ads by purchasing";

    }

    class AdListenError {
        public static final String LISTENER_NULL = "listener is null";
        public static final String LOAD_STATUS_IDLE = "load status idle";
        public static final String LOAD_AD_UNIT_ID_NULL = "AdUnitID null";
    }

}
