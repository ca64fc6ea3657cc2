/*
 * Adds up per-ad-unit impression revenue against a configured threshold and tells the current eCPM
 * strategy whether the threshold was crossed. putFloat turns each eCPM into per-impression revenue
 * and adds it to a running total in UserValueStore. Once the total reaches the summary value,
 * putFloat resets it, then logs the outcome. getFloat reads a cached target value for the unit.
 */
package com.adsdk.core;

public class EcpmManager implements UserValueAccumulator {

    private static final String TAG = "OxUserValueManager";

    @Override
    public void putFloat(float ecpm, String adUnitId) {
        // With no strategy registered, the impression is neither counted nor logged.
        EcpmCallback ecpmListener = EcpmStrategyProvider.getInstance().getStrategy();
        if(ecpmListener == null){
            return;
        }
        boolean reachedSummary;
        AdLog.debug(TAG, "handleEcpmBySummary ecpm == " + ecpm + ", adUnitName == " + adUnitId);
        // The threshold is stored as a string; when it is not numeric, only an error event is
        // logged and the running total is left alone.
        String periods = UserValueStore.getInstance().getSummary();
        AdLog.debug(TAG, "getEcpmBySummary Periods == " + periods);
        if (PeriodParser.isNumeric(periods)) {
            float revenue = UserValueStore.getInstance().getFloatCount(adUnitId + UserValueKeys.revenueKey);
            AdLog.debug(TAG, "getEcpmBySummary revenue == " + revenue);
            String function = UserValueStore.getInstance().getFunction();
            AdLog.debug(TAG, "getEcpmBySummary Function == " + function);
            // eCPM is revenue per thousand impressions, so one impression adds ecpm / 1000; for
            // example ecpm 2.0 added to a stored 0.009 gives 0.011.
            float thisRevenue = revenue + ecpm / 1000;
            AdLog.debug(TAG, "getEcpmBySummary adSumRevenue == " + thisRevenue);
            // With a threshold of 0.01, the 0.011 above reaches it; the stored total is then reset
            // to 0 rather than keeping the excess, and the callback gets 0 and 0 instead of 1 and
            // the eCPM.
            reachedSummary = thisRevenue >= Float.parseFloat(periods);
            if (reachedSummary) {
                ecpmListener.onEcpmUpdated(ecpm, adUnitId, true, 0, 0);
                UserValueStore.getInstance().putFloatCount(adUnitId + UserValueKeys.revenueKey, 0);
            } else {
                ecpmListener.onEcpmUpdated(ecpm, adUnitId, false, 1, ecpm);
                UserValueStore.getInstance().addFloat(adUnitId + UserValueKeys.revenueKey, ecpm / 1000);
            }
            // The logged revenue includes this impression even when the store was just reset; the
            // count key is read here but never changed.
            AdEvents.logAdUserValue(adUnitId,
                    UserValueStore.getInstance().getIntCount(adUnitId + UserValueKeys.countKey),
                    thisRevenue,
                    reachedSummary,
                    "summary",
                    UserValueStore.getInstance().getFunction(),
                    UserValueStore.getInstance().getFactor());
        }else {
            AdEvents.logAdUserValueError(UserValueStore.getInstance().getOrder(),
                    UserValueStore.getInstance().getFunction(),
                    "Summary Periods Error : "+ periods);
        }
    }

    @Override
    public void clear() {

    }

    @Override
    public float getFloat(String adUnitId) {
        // Reads the cached value stored under adUnitId plus targetUserValueKey.
        float targetSegment = UserValueStore.getInstance().getCachedFloat(adUnitId + UserValueKeys.targetUserValueKey);
        AdLog.debug(TAG,  "getEcpmBySummary targetSegment == " + targetSegment);
        return targetSegment;
    }
}
