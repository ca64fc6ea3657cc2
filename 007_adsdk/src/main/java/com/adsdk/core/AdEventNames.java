/*
 * Names and groups the string event names used in ad reporting, in four static lists: suppressed
 * events, one-day ad LTV tiers, ad lifecycle events and consent events. A static map keyed by
 * integer group gives access to the ad, consent and empty groups. Two static helpers answer
 * whether a name is suppressed and turn a tier number into its LTV event name. All lists come from
 * Arrays.asList or Collections.emptyList, so their size cannot change.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstract class that is helpful for managing and tracking various event tiers and names in ad events.
 */

public abstract class AdEventNames {

    /**
     * Suppressed events
     */
    public static final List SUPPRESSED_EVENTS = Arrays.asList(
            "Ad_Memory_Limited",
            "Ad_Show",
            "Ad_Showing",
            "Listener_Interrupt"
    );

    /**
     * AdLTV Event name
     */
    public static final List LTV_TIERS = Arrays.asList(
            "AdLTV_OneDay_Top10Percent",
            "AdLTV_OneDay_Top20Percent",
            "AdLTV_OneDay_Top30Percent",
            "AdLTV_OneDay_Top40Percent",
            "AdLTV_OneDay_Top50Percent",
            "AdLTV_OneDay_Top60Percent"
    );

    /**
     * Ad event
     */
    public static final List AD_EVENTS = Arrays.asList(
            "Init_Sdk",
            "Init_NextGen",
            "Ad_Request",
            "Ad_Adapter_Request",
            "Ad_Loaded",
            "Ad_Adapter_Loaded",
            "Ad_Failed",
            "Ad_Adapter_Failed",
            "Ad_Show",
            "Ad_Showing",
            "Ad_Impression",
            "Ad_Adapter_Impression",
            "Ad_Show_Failed",
            "Ad_Adapter_Show_Failed",
            "Ad_Click",
            "Ad_Adapter_Click",
            "Ad_Close",
            "Ad_Adapter_Close",
            "Ad_GottenCredit",
            "Ad_Adapter_GottenCredit",
            "Aps_Finish",
            "Aps_Request",
            "Ad_User_Value_Error",
            "Ad_User_Value",
            "Ad_User_Value_Segment",
            "Delete_Expire_Ad",
            "Delete_Replace_Ad",
            "Ad_Adapter_Refresh",
            "Ad_Adapter_Refresh_Failed"
    );

    /**
     * Consent management event.
     */
    public static final List CONSENT_EVENTS = Arrays.asList(
            "show_sdk_consent_privacy",
            "click_sdk_consent_back_key",
            "click_sdk_consent_save_accept",
            "click_sdk_consent_save_reject",
            "click_sdk_consent_more",
            "consent_gdpr_yes",
            "consent_gdpr_no",
            "show_sdk_consent_option",
            "show_sdk_consent_init"
    );

    // Empty event group
    public static final List UNUSED_EVENTS = Collections.emptyList();

    // Key represents [1: Ad event, 2: Consent event, 3: No event]
    public static final Map eventsByGroup;

    static {
        // The int keys are autoboxed to Integer, so a lookup with get(1) returns AD_EVENTS and
        // get(2) returns CONSENT_EVENTS. Any other key, such as 4, returns null, not an empty
        // list. The initial capacity of 3 matches the three entries.
        eventsByGroup = new HashMap<>(3);
        eventsByGroup.put(1, AD_EVENTS);
        eventsByGroup.put(2, CONSENT_EVENTS);
        eventsByGroup.put(3, UNUSED_EVENTS);
    }

    /**
     * Determines if a given event is suppressed based on its name.
     */
    public static boolean isSuppressedEvent(String event) {
        // The match is exact and case-sensitive through equals, so "ad_show" is not suppressed
        // while "Ad_Show" is. A null name returns false because no element is null.
        return SUPPRESSED_EVENTS.contains(event);
    }

    /**
     * Retrieves the name of an ad value tier based on a specific tier number.
     */
    public static String getLtvTierName(int tier) {
        // Tier N from 1 to 6 maps to the Top(N*10)Percent name, the same string as LTV_TIERS.get(N
        // - 1). For example tier 3 gives "AdLTV_OneDay_Top30Percent". Tier 0, negative tiers and
        // tiers above 6 return null, so callers must check for it.
        switch (tier) {
            case 1:
                return "AdLTV_OneDay_Top10Percent";
            case 2:
                return "AdLTV_OneDay_Top20Percent";
            case 3:
                return "AdLTV_OneDay_Top30Percent";
            case 4:
                return "AdLTV_OneDay_Top40Percent";
            case 5:
                return "AdLTV_OneDay_Top50Percent";
            case 6:
                return "AdLTV_OneDay_Top60Percent";
            default:
                return null;
        }
    }

}
