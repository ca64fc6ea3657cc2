/*
 * Decides how each ad revenue event is billed for an ad unit using values stored in
 * UserValuePreferences. Per-impression revenue (eCPM divided by 1000) is added to a stored running
 * total. When the total reaches the configured Summary threshold, the listener gets a
 * fixed-billing update and the total is reset to zero. Below the threshold, the listener gets a
 * per-quantity update and the total grows. An invalid Summary is reported as an error, and no
 * update is sent.
 */
package com.adsdk.core;

/**
 * 用户价值管理
 */
public class UserValueManager2 implements EcpmTracker {
    /**
     * Empty on purpose in the sense that this tracker keeps no in-memory state; everything it uses
     * lives in preferences.
     */
    @Override
    public void reset() {
    }

    /**
     * 返回目标 eCPM
     */
    @Override
    public float getEcpmByQuantity(String adUnitId) {
        // Returns the stored target eCPM for the unit; nothing here writes that key.
        float targetEcpm = UserValuePreferences.getInstance().getRecentFloat(adUnitId + UserValueKeys.TARGET_ECPM_KEY);
        Logger.log("OxUserValueManager", "getEcpmBySummary targetEcpm == " + targetEcpm);
        return targetEcpm;
    }

    /**
     * 累计收益达到 Summary 时走固定计费逻辑并将累计收益重置为0,
     * 否则走按量计费逻辑并累加本次收益
     */
    @Override
    public void handleEcpmByQuantity(float ecpm, String adUnitId) {
        EcpmListener listener = ValueManagerHolder.getInstance().getListener();
        // Without a listener the method returns before touching the stored total, so that event's
        // revenue is never added.
        if (listener == null) return;

        Logger.log("OxUserValueManager", "handleEcpmBySummary ecpm == " + ecpm + ", adUnitId == " + adUnitId);

        // The previous target is only logged and does not affect the decision.
        float preEcpm = UserValuePreferences.getInstance().getRecentFloat(adUnitId + UserValueKeys.TARGET_ECPM_KEY);
        Logger.log("OxUserValueManager", "handleEcpmBySummary preTargetEcpm == " + preEcpm);

        String Summary = UserValuePreferences.getInstance().getSummary();
        Logger.log("OxUserValueManager", "getEcpmBySummary Periods == " + Summary);
        if (PeriodParser.isValid(Summary)) {
            float adSumRevenue = UserValuePreferences.getInstance().getFloat(adUnitId + UserValueKeys.REVENUE_KEY);
            Logger.log("OxUserValueManager", "getEcpmBySummary revenue == " + adSumRevenue);

            String function = UserValuePreferences.getInstance().getFunction();
            Logger.log("OxUserValueManager", "getEcpmBySummary Function == " + function);
            // eCPM is the value per thousand impressions, so one impression adds ecpm / 1000; an
            // eCPM of 200 adds 0.2.
            float addValue = ecpm / 1000.0f;
            adSumRevenue = adSumRevenue + addValue;
            Logger.log("OxUserValueManager", "getEcpmBySummary adSumRevenue == " + adSumRevenue);
            // With a stored 0.9, ecpm 200 and Summary "1.0", the total becomes 1.1, so fixed
            // billing is chosen and the stored total is set to 0. A stored 0.5 gives 0.7, which
            // takes the per-quantity branch instead.
            if (adSumRevenue >= Float.parseFloat(Summary)) {
                //固定计费
                listener.updateEcpm(ecpm, adUnitId, true, 0, 0.0f);
                //revenue 重置为0
                UserValuePreferences.getInstance().putFloat2(adUnitId + UserValueKeys.REVENUE_KEY, 0f);
            } else {
                listener.updateEcpm(ecpm, adUnitId, false, 1, ecpm);
                // Only the increment is passed to addFloat, not the computed total.
                UserValuePreferences.getInstance().addFloat(adUnitId + UserValueKeys.REVENUE_KEY, addValue);
            }
        } else {
            // The order and function settings are sent along with the invalid Summary text so the
            // error can be traced to its configuration.
            String order = UserValuePreferences.getInstance().getOrder();
            String function = UserValuePreferences.getInstance().getFunction();
            AdEventTracker.trackUserValueError(order, function, "Summary Periods Error : " + Summary);
        }
    }
}
