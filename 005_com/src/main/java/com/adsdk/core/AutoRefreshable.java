/*
 * Callbacks that an auto-refreshing ad receives when it becomes ready or is dismissed.
 */
package com.adsdk.core;

public interface AutoRefreshable extends AdHideable {
    void onAdReady();
    void onAdDismissed();
}
