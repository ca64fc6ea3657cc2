/*
 * Groups ad analytics event names into fixed string lists and answers two lookups: whether a name
 * is in the revenue list, and which one-day LTV tier name matches a level from 1 to 6.
 * EVENT_GROUPS maps the integer keys 1, 2 and 3 to the lifecycle, consent and test lists; the
 * revenue and LTV lists are not in that map. Lists from Arrays.asList are fixed-size, so add or
 * remove throws, though set still replaces elements.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Canonical ad event name constants.
 */
public abstract class AdEventNames {

    // ── Allowed events whitelist ─────────────────────────────────────────────
    public static final List<String> AD_REVENUE_EVENTS = Arrays.asList(
        "AdLTV_OneDay_Top10Percent",
        "AdLTV_OneDay_Top20Percent",
        "AdLTV_OneDay_Top30Percent",
        "AdLTV_OneDay_Top40Percent",
        "AdLTV_OneDay_Top50Percent",
        "AdLTV_OneDay_Top60Percent",

        "Ad_Impression_Revenue",
        "Total_Ads_Revenue_001",
        "Total_Ads_Revenue_m",
        "Total_Ads_Revenue_n",
        "Ad_Memory_Limited",
        "Listener_Interrupt"
    );

    // ── Ad lifecycle ─────────────────────────────────────────────────────────
    public static final List<String> AD_EVENTS = Arrays.asList(
        "Init_Sdk", "Ad_Request", "Ad_Adapter_Request", "Ad_Loaded",
        "Ad_Adapter_Loaded", "Ad_Failed", "Ad_Adapter_Failed", "Ad_Show",
        "Ad_Showing", "Ad_Impression", "Ad_Adapter_Impression",
        "Ad_Show_Failed", "Ad_Adapter_Show_Failed", "Ad_Click",
        "Ad_Adapter_Click", "Ad_Close", "Ad_Adapter_Close",
        "Ad_GottenCredit", "Ad_Adapter_GottenCredit", "Aps_Finish",
        "Aps_Request", "Ad_User_Value_Error", "Ad_User_Value",
        "Ad_User_Value_Segment", "Delete_Expire_Ad", "Delete_Replace_Ad"
    );

    // Consent dialog
    public static final List<String> CONSENT_EVENTS = Arrays.asList(
        "show_sdk_consent_privacy", "click_sdk_consent_back_key",
        "click_sdk_consent_save_accept", "click_sdk_consent_save_reject",
        "click_sdk_consent_more", "consent_gdpr_yes", "consent_gdpr_no",
        "show_sdk_consent_option", "show_sdk_consent_init"
    );

    // Test / debug
    public static final List<String> TEST_EVENTS = Arrays.asList(
        "Ad_Adapter_Close_Test", "Ad_Activity_Record_Test",
        "Ad_Firebase_Config_Change", "Ad_Get_Install_Day_Error"
    );

    /**
     * A plain HashMap that any caller can modify, filled once in the static initializer when the
     * class loads.
     */
    public static final Map<Integer, List<String>> EVENT_GROUPS;
    static {
        // Capacity 3 rounds up to a table of 4 with a resize threshold of 3, so the three entries
        // below fit without rehashing.
        EVENT_GROUPS = new HashMap<>(3);
        EVENT_GROUPS.put(1, AD_EVENTS);
        EVENT_GROUPS.put(2, CONSENT_EVENTS);
        EVENT_GROUPS.put(3, TEST_EVENTS);
    }

    /**
     * Holds the same six names, in the same order, as the start of AD_REVENUE_EVENTS; index i
     * holds the name getLtvEventName returns for level i+1.
     */
    public static final List<String> LTV_TOP_EVENTS = Arrays.asList(
        "AdLTV_OneDay_Top10Percent",
        "AdLTV_OneDay_Top20Percent",
        "AdLTV_OneDay_Top30Percent",
        "AdLTV_OneDay_Top40Percent",
        "AdLTV_OneDay_Top50Percent",
        "AdLTV_OneDay_Top60Percent"
    );

    /**
     * Exact, case-sensitive match against the revenue list only, so lifecycle, consent and test
     * names return false; null also returns false because the list holds no null.
     */
    public static boolean isAllowedEvent(String event) {
        return AD_REVENUE_EVENTS.contains(event);
    }

    /**
     * Levels 1 to 6 map to the 10% to 60% tiers in steps of ten, e.g. level 3 gives the
     * Top30Percent name; any other level, including 0 and negatives, returns null, which callers
     * must check.
     */
    public static String getLtvEventName(int level) {
        switch (level) {
            case 1: return "AdLTV_OneDay_Top10Percent";
            case 2: return "AdLTV_OneDay_Top20Percent";
            case 3: return "AdLTV_OneDay_Top30Percent";
            case 4: return "AdLTV_OneDay_Top40Percent";
            case 5: return "AdLTV_OneDay_Top50Percent";
            case 6: return "AdLTV_OneDay_Top60Percent";
            default: return null;
        }
    }
}
