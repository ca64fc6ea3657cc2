/*
 * Receives eCPM events and stores them in UserValuePreferences under keys built from the ad unit
 * ID plus UvKeys suffixes.
 */
package com.adsdk.core;

public class EcpmUpdateHandler implements EcpmListener {
    @Override
    public void onEvent(float ecpm, String adUnitId, boolean isPeried, int count, float maxEcpm) {
        Logger.debug("OxUserValueManager", "getEcpm ecpm == " + ecpm + ", adUnitId == " + adUnitId + "isPeriod == " + isPeried + ", newCount == " + count + ", newEcpm == " + maxEcpm);
        // Period events overwrite both the target eCPM and the count, so a count of 3 replaces any
        // earlier total; maxEcpm is only logged.
        if (isPeried){
            UserValuePreferences.getInstance().putRecentFloat(adUnitId + UvKeys.TARGET_ECPM_KEY, ecpm);
            UserValuePreferences.getInstance().putInt2(adUnitId + UvKeys.COUNT_KEY, count);
        } else {
            // Any other event adds to the stored count.
            UserValuePreferences.getInstance().addInt(adUnitId + UvKeys.COUNT_KEY, count);
        }
    }
}
