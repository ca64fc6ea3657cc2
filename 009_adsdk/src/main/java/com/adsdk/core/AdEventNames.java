/*
 * Holds fixed lists of analytics event names grouped by purpose, plus lookups over the LTV group.
 * A static initializer builds every list once at class load. eventNamesByType maps the integer
 * type codes 1, 2 and 3 to the init, consent and empty lists. isLtvEvent checks membership in the
 * full LTV list, while ltvEventNameOf turns a rank from 1 to 6 into the matching top-percentile
 * name.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdEventNames {
    /**
     * Raw List types built with Arrays.asList or Collections.emptyList, so they cannot change
     * size; add or remove calls on them throw UnsupportedOperationException.
     */
    public static final List ltvTopEventNames,
            initEventNames, consentEventNames, unusedEventNames, ltvEventNames;

    /**
     * Keyed by boxed Integer, so a lookup must pass an int or Integer; a Long key such as 1L will
     * not match any entry.
     */
    public static final Map eventNamesByType;

    static {
        initEventNames = Arrays.asList("Init_Sdk", "Deep_Link_Limit", "Ad_Request", "Skip_Ad_Request", "Ad_Adapter_Request",
                "Ad_Loaded", "Ad_Adapter_Loaded",
                "Ad_Failed", "Ad_Adapter_Failed", "Ad_Show", "Ad_Showing", "Ad_Impression", "Ad_Adapter_Impression",
                "Ad_Show_Failed", "Ad_Adapter_Show_Failed",
                "Ad_Click", "Ad_Adapter_Click", "Ad_Close", "Ad_Adapter_Close",
                "Ad_GottenCredit", "Ad_Adapter_GottenCredit",
                "Aps_Finish", "Aps_Request",
                "Ad_User_Value_Error", "Ad_User_Value", "Ad_User_Value_Segment", "Delete_Expire_Ad",
                "Delete_Replace_Ad", "OxConfigParseFailed", "Parse_Config_Error", "Init_Config", "Ad_Close_Destroy_Test", "ANR_Crash",
                "Start_Init_Sdk");
        consentEventNames = Arrays.asList("show_sdk_consent_privacy", "click_sdk_consent_back_key", "click_sdk_consent_save_accept",
                "click_sdk_consent_save_reject", "click_sdk_consent_more",
                "consent_gdpr_yes", "consent_gdpr_no",
                "show_sdk_consent_option", "show_sdk_consent_init");
        unusedEventNames = Collections.emptyList();
        eventNamesByType = new HashMap(3);
        eventNamesByType.put(1, initEventNames);
        eventNamesByType.put(2, consentEventNames);
        eventNamesByType.put(3, unusedEventNames);

        // Contains the six names of ltvTopEventNames plus revenue and other names, so isLtvEvent
        // is true for a superset of the top-percentile names.
        ltvEventNames = Arrays.asList("AdLTV_OneDay_Top10Percent", "AdLTV_OneDay_Top20Percent",
                "AdLTV_OneDay_Top30Percent", "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top60Percent",
                "Ad_Impression_Revenue", "Total_Ads_Revenue_001", "Total_Ads_Revenue_m", "Total_Ads_Revenue_n",
                "Ad_Memory_Limited","Listener_Interrupt");

        ltvTopEventNames = Arrays.asList("AdLTV_OneDay_Top10Percent", "AdLTV_OneDay_Top20Percent",
                "AdLTV_OneDay_Top30Percent", "AdLTV_OneDay_Top40Percent", "AdLTV_OneDay_Top50Percent", "AdLTV_OneDay_Top60Percent");

    }

    /**
     * Linear search by equals; a null name returns false because the list holds no null.
     */
    public static boolean isLtvEvent(String eventName){
        return ltvEventNames.contains(eventName);
    }

    /**
     * Rank n maps to the Top(n*10)Percent name, for example 3 gives AdLTV_OneDay_Top30Percent; any
     * rank outside 1 to 6, including 0 and negatives, falls through to null, so callers must
     * null-check.
     */
    public static String ltvEventNameOf(int rank){
        switch (rank){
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
        }
        return null;
    }

}
