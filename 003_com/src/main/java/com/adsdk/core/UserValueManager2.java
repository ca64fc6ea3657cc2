/*
 * Receives eCPM updates and records user value and a per-ad show count stored under adId plus
 * SuffixKeys.countKey.
 */
package com.adsdk.core;

public class UserValueManager2 implements EcpmCallback {

    @Override
    public void onEcpmUpdated(float ecpm, String adId, boolean isSdkEcpm, int showCount, float totalRevenue) {
        Logger.info("OxUserValueManager", "getEcpm ecpm == " + ecpm
                + ", adUnitId == " + adId + "isPeriod == " + isSdkEcpm
                + ", newCount == " + showCount + ", newEcpm == " + totalRevenue);

        // SDK updates save the eCPM and overwrite the count; other updates add showCount to it.
        if (isSdkEcpm) {
            UserValueTracker.getInstance().saveUserValue(adId, ecpm);
            UserValueStore.getInstance().putIntCount(adId + SuffixKeys.countKey, showCount);
        } else {
            UserValueStore.getInstance().addInt(adId + SuffixKeys.countKey, showCount);
        }
    }
}
