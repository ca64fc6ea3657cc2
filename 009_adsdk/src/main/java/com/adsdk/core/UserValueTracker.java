package com.adsdk.core;

/**
 * Records ecpm values and counts per ad unit.
 */
public class UserValueTracker implements EcpmListener {
    @Override
    public void onEcpmRecorded(float ecpm, String unitId, boolean isValue, int count, float slowEcpm) {
        AdLog.debug("OxUserValueManager", "getEcpm ecpm == " + ecpm + ", adUnitId == " + unitId + "isPeriod == " + isValue + ", newCount == " + count + ", newEcpm == " + slowEcpm);
        // For value events the count is stored with putIntCount. addInt runs for the other events
        // under the same key.
        if(isValue) {
            UserValueManager2.getInstance().saveUserValue(unitId, ecpm);
            UserValueStore.getInstance().putIntCount(unitId + UserValueKeys.countKey, count);
        } else {
            UserValueStore.getInstance().addInt(unitId + UserValueKeys.countKey, count);
        }
    }
}
