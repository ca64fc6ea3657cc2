/*
 * Holds fixed tables of analytics event names grouped by purpose, and answers two lookups on them:
 * whether a name is in the revenue group, and which one-day LTV top-percent name matches a tier
 * number. The static initializer builds every list once. Each list is a fixed-size view from
 * Arrays.asList, so callers can set elements but cannot add or remove them. The class is abstract
 * and has only static members, so it is used without instances.
 */
package com.adsdk.adapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdEventNames {

    public static final List revenueEvents;
    public static final List sdkEvents;
    public static final List consentEvents;
    public static final List firebaseEvents;
    /**
     * Maps group numbers to lists: 1 is sdk, 2 is consent and 3 is firebase. The revenue group has
     * no key, so looking up 0 or 4 returns null.
     */
    public static final Map eventsByType = new HashMap<>(3);
    /**
     * Holds the same six names as the first six revenue entries, ordered Top10 to Top60, so index
     * i holds the name that getLtvEventName returns for i + 1.
     */
    public static final List ltvTopPercentNames;

    static {
        String[] revenueEventTypes = new String[]{"AdLTV_OneDay_Top10Percent", "AdLTV_OneDay_Top20Percent", "AdLTV_OneDay_Top30Percent", "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top60Percent", "Ad_Impression_Revenue", "Total_Ads_Revenue_001", "Total_Ads_Revenue_m", "Total_Ads_Revenue_n", "Ad_Memory_Limited", "Listener_Interrupt"};
        revenueEvents = Arrays.asList(revenueEventTypes);
        String[] sdkEventTypes = new String[]{"Start_Sdk", "Init_Sdk", "Ad_Request", "Ad_Adapter_Request","Ad_Loaded", "Ad_Adapter_Loaded", "Ad_Failed", "Ad_Adapter_Failed", "Ad_Show", "Ad_Showing", "Ad_Impression", "Ad_Adapter_Impression", "Ad_Show_Failed", "Ad_Adapter_Show_Failed", "Ad_Click", "Ad_Adapter_Click", "Ad_Close","Ad_Adapter_Close", "Ad_GottenCredit", "Ad_Adapter_GottenCredit","Aps_Finish", "Aps_Request", "Ad_User_Value_Error", "Ad_User_Value", "Ad_User_Value_Segment", "Delete_Expire_Ad", "Delete_Replace_Ad", "Ad_Dynamic_Explore_Action","TestFacebook", "TestNetwork"};
        sdkEvents = Arrays.asList(sdkEventTypes);
        String[] consentEventTypes = new String[]{"show_sdk_consent_privacy", "click_sdk_consent_back_key", "click_sdk_consent_save_accept", "click_sdk_consent_save_reject", "click_sdk_consent_more", "consent_gdpr_yes", "consent_gdpr_no", "show_sdk_consent_option", "show_sdk_consent_init"};
        consentEvents = Arrays.asList(consentEventTypes);
        String[] firebaseEventTypes = new String[]{"Ad_Firebase_Config_Change", "Ad_Get_Install_Day_Error"};
        firebaseEvents = Arrays.asList(firebaseEventTypes);
        eventsByType.put(1, sdkEvents);
        eventsByType.put(2, consentEvents);
        eventsByType.put(3, firebaseEvents);
        ltvTopPercentNames = Arrays.asList("AdLTV_OneDay_Top10Percent", "AdLTV_OneDay_Top20Percent", "AdLTV_OneDay_Top30Percent", "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top60Percent");
    }

    /**
     * Uses an exact, case-sensitive match via List.contains. A null name gives false because no
     * entry is null.
     */
    public static boolean isRevenueEvent(String eventName) {
        return revenueEvents.contains(eventName);
    }

    /**
     * Tiers 1 to 6 map to Top10 through Top60 in steps of ten, e.g. 3 gives
     * AdLTV_OneDay_Top30Percent. Zero, negative numbers and anything above 6 give null, so callers
     * must check the result.
     */
    public static String getLtvEventName(int percentile) {
        switch (percentile) {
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
