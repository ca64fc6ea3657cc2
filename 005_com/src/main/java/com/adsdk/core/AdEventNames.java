/*
 * Holds the fixed event-name lists the SDK reports, groups them by reporting level, and maps small
 * integers onto lifetime-value bucket names. The lists are built with Arrays.asList, so their size
 * is fixed. The static block fills eventsByLevel once, when the class loads. Callers read the
 * lists through isShowEvent, through ltvPeriodName or directly from the public fields.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AdEventNames {
    //基础广告事件
    public static final List adEvents = Arrays.asList(
            "Ad_Request",
            "Ad_Loaded",
            "Ad_Failed",
            "Ad_Impression",
            "Ad_Show_Failed",
            "Ad_Click",
            "Ad_Close",
            "Ad_GottenCredit",
            "Init_Sdk",
            "Ad_User_Value_Duration",
            "Ad_User_Value_Error"
    );

    //广告展示事件
    public static final List adShowEvents = Arrays.asList(
            "Ad_Memory_Limited",
            "Ad_Show",
            "Ad_Showing"
    );

    //GDPR相关事件
    public static final List consentEvents = Arrays.asList(
            "show_sdk_consent_privacy",
            "click_sdk_consent_back_key",
            "click_sdk_consent_save_accept",
            "click_sdk_consent_save_reject",
            "click_sdk_consent_more",
            "consent_gdpr_yes",
            "consent_gdpr_no",
            "show_sdk_consent_option"
    );

    //不上报任何事件
    public static final List emptyEvents = Collections.emptyList();

    // Event lists keyed by level
    public static final Map eventsByLevel = new HashMap(3);
    static {
        // Level 1 reports the basic ad events, level 2 only the consent events, and level 3 maps
        // to the empty list so nothing is reported; any other key yields null from get.
        eventsByLevel.put(1, adEvents);
        eventsByLevel.put(2, consentEvents);
        eventsByLevel.put(3, emptyEvents);
    }

    public static final List ltvPeriods = Arrays.asList(
            "AdLTV_OneDay_Top10Percent",
            "AdLTV_OneDay_Top20Percent",
            "AdLTV_OneDay_Top30Percent",
            "AdLTV_OneDay_Top40Percent",
            "AdLTV_OneDay_Top50Percent",
            "AdLTV_OneDay_Top60Percent");

    public static boolean isShowEvent(String eventName) {
        return adShowEvents.contains(eventName);
    }

    public static String ltvPeriodName(int index) {
        // Indexes are one-based: 1 returns the first entry and 6 the last, while 0, negatives and
        // anything above 6 return null.
        switch (index) {
            case 1: return (String) ltvPeriods.get(0);
            case 2: return (String) ltvPeriods.get(1);
            case 3: return (String) ltvPeriods.get(2);
            case 4: return (String) ltvPeriods.get(3);
            case 5: return (String) ltvPeriods.get(4);
            case 6: return (String) ltvPeriods.get(5);
            default: return null;
        }
    }
}
