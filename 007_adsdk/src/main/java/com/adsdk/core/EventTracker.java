/*
 * Event sink interface with four trackEvent overloads that differ in the order and types of their
 * string, int, long and double parameters.
 */
package com.adsdk.core;

public interface EventTracker {
    void trackEvent(String str, String str2, String str3, String str4, String str5, int i, long j, String str6, double d);

    void trackEvent(String str, String str2, String str3, String str4, String str5, String str6, int i, String str7, long j);

    void trackEvent(String str, String str2, String str3, String str4, String str5, int i, String str6, double d);

    void trackEvent(String str, String str2, String str3, String str4, String str5, int i, long j, String str6, double d, long j2);
}
