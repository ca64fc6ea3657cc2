/*
 * Holds a String-to-String token map, storing the reference passed to the constructor and
 * returning that same map from the getter.
 */
package com.adsdk.android.ads.events;

import androidx.annotation.NonNull;

import java.util.Map;

public class OxAdjustTokens {

    private final Map<String, String> adjustTokenMap;

    public OxAdjustTokens(Map<String, String> adjustTokenMap) {
        this.adjustTokenMap = adjustTokenMap;
    }

    @NonNull
    public Map<String, String> getAdjustTokenMap() {
        return adjustTokenMap;
    }
}
