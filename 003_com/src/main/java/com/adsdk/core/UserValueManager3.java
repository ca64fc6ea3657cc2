/*
 * Accumulates revenue per ad unit and compares it with the numeric summary threshold from
 * UserValueStore. When the total reaches the threshold, it reports a leaf to the EcpmCallback and
 * resets the stored revenue; otherwise it reports a non-leaf and adds to the total. Both paths log
 * the total. getFloat reads the stored target value, and clear does nothing.
 */
package com.adsdk.core;

/**
 * 收益总和上报
 */
public class UserValueManager3 implements ValueStore {

    @Override
    public void clear() {
    }

    @Override
    public float getFloat(String key) {
        // Reads the target user value stored under key + targetUserValueKey.
        float targetSegment = UserValueStore.getInstance().getCachedFloat(key + SuffixKeys.targetUserValueKey);
        Logger.log("OxUserValueManager", "getEcpmBySummary targetSegment == " + targetSegment);
        return targetSegment;
    }

    @Override
    public void putFloat(float ecpm, String adUnitName) {
        final EcpmCallback callback = UserValueManager.getInstance().getEcpmHandler();
        // Without a registered callback nothing is stored or logged.
        if (callback == null) {
            return;
        }
        Logger.log("OxUserValueManager", "handleEcpmBySummary ecpm == " + ecpm + ", adUnitName == " + adUnitName);

        String periods = UserValueStore.getInstance().getSummary();
        Logger.log("OxUserValueManager", "getEcpmBySummary Periods == " + periods);

        // A non-numeric summary leaves the stored revenue untouched and only logs an error.
        if (PeriodParser.isNumeric(periods)) {
            float revenue = UserValueStore.getInstance().getFloatCount(adUnitName + SuffixKeys.revenueKey);
            Logger.log("OxUserValueManager", "getEcpmBySummary revenue == " + revenue);

            String function = UserValueStore.getInstance().getFunction();
            Logger.log("OxUserValueManager", "getEcpmBySummary Function == " + function);

            // Converts the per-thousand eCPM to revenue for one impression, e.g. 2.0 gives 0.002.
            float revenueIt = ecpm / 1000f;

            float adSumRevenue = revenue + revenueIt;
            Logger.log("OxUserValueManager", "getEcpmBySummary adSumRevenue == " + adSumRevenue);

            // With summary "0.01", a stored total of 0.009 and ecpm 2.0, the sum is 0.011, which
            // is a leaf, so the total resets to 0. With a stored total of 0.005 the sum is 0.007,
            // so 0.002 is added.
            boolean isLeaf = Float.parseFloat(periods) <= adSumRevenue;
            if (isLeaf) {
                callback.onEcpmUpdated(ecpm, adUnitName, true, 0, 0f);
                UserValueStore.getInstance().putFloatCount(adUnitName + SuffixKeys.revenueKey, 0f);
            } else {
                callback.onEcpmUpdated(ecpm, adUnitName, false, 1, ecpm);
                UserValueStore.getInstance().addFloat(adUnitName + SuffixKeys.revenueKey, revenueIt);
            }
            // Logs the sum computed before any reset, so a leaf event still reports the total that
            // crossed the threshold.
            AdEvents.logAdUserValue(adUnitName,
                    UserValueStore.getInstance().getIntCount(adUnitName + SuffixKeys.countKey),
                    adSumRevenue,
                    isLeaf, "summary",
                    UserValueStore.getInstance().getFunction(),
                    UserValueStore.getInstance().getFactor());

        } else {
            AdEvents.logAdUserValueError(UserValueStore.getInstance().getOrder(),
                    UserValueStore.getInstance().getFunction(), "Summary Periods Error : " + periods);
        }
    }
}
