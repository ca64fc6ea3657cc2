/*
 * Counts ads per unit id and reports each eCPM to the registered callback, flagging whether the
 * new count lands on a configured period. putFloat reads the stored count and the period string
 * from UserValueStore and tests count plus one with isValidPeriod. It then notifies the callback,
 * increments the count and logs an event. getFloat only reads a cached target value.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles quantity-based eCPM processing
 * Tracks ad counts and tells the callback whether period conditions are met
 */
public class EcpmQuantityHandler implements ValueStore {

    @Override
    public void putFloat(float ecpm, String adUnitId) {
        EcpmCallback handler = UserValueManager.getInstance().getEcpmHandler();
        // With no callback registered, the count is not incremented and no event is logged.
        if (handler == null) return;

        Logger.info("OxUserValueManager", "handleEcpmByQuantity ecpm == " + ecpm + ", adUnitName == " + adUnitId);
        // Get configured periods
        String periods = UserValueStore.getInstance().getQuantity();
        Logger.info("OxUserValueManager", "getEcpmByQuantity Periods == " + periods);
        // Get current ad count
        int currentCount = UserValueStore.getInstance().getIntCount(adUnitId + SuffixKeys.qCountKey);
        Logger.info("OxUserValueManager", "getEcpmByQuantity adCount == " + currentCount);
        // Check whether the next ad count falls on a configured period
        int newCount = currentCount + 1;
        boolean isPeriod = isValidPeriod(newCount, periods);
        Logger.info("OxUserValueManager", "getEcpmByQuantity isPeriod == " + isPeriod);
        // Notify handler, then increment the stored count
        if (isPeriod) {
            handler.onEcpmUpdated(ecpm, adUnitId, true, 0, 0);
        } else {
            handler.onEcpmUpdated(ecpm, adUnitId, false, 1, ecpm);
        }
        UserValueStore.getInstance().addInt(adUnitId + SuffixKeys.qCountKey, 1);

        // Report the user value event
        AdEvents.logAdUserValue(adUnitId, newCount, ecpm, isPeriod, "quantity",
                UserValueStore.getInstance().getFunction(),
                UserValueStore.getInstance().getFactor());
    }

    @Override
    public float getFloat(String originalAdUnitName){
        float targetSegment = UserValueStore.getInstance().getCachedFloat(originalAdUnitName + SuffixKeys.targetUserValueKey);
        Logger.info("OxUserValueManager", "getEcpmByQuantity targetSegment == " + targetSegment);
        return targetSegment;
    }

    private boolean isValidPeriod(int currentCount, String periods){
        // Only comma-separated positive integers without leading zeros, such as "3,5,10", pass.
        // Any other string is logged as an error and never counts as a period.
        String regex = "^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(periods);
        if (!matcher.matches()) {
            AdEvents.logAdUserValueError(UserValueStore.getInstance().getOrder(), UserValueStore.getInstance().getFunction(), "valuePeriods Error : " + periods);
            Logger.warn("OxUserValueManager", "initDuration valuePeriods REGEX error");
            return false;
        }
        int [] validPeriods = PeriodParser.parseIntArray(periods);
        if (validPeriods.length == 0 || (validPeriods.length == 1 && validPeriods[0] == 0)) {
            AdEvents.logAdUserValueError(UserValueStore.getInstance().getOrder(), UserValueStore.getInstance().getFunction(), "valuePeriods Error : " + periods);
            Logger.warn("OxUserValueManager", "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        }
        // A single period repeats, so "4" hits at counts 4, 8 and 12.
        if (validPeriods.length == 1 || currentCount == 0) {
            // Single period or zero count: check against the first period
            return currentCount % validPeriods[0] == 0;
        }
        // All values but the last are fixed stages, so with "3,5,10" the stages are 3 and 5.
        int targetPeriods = PeriodParser.indexOf(Arrays.copyOfRange(validPeriods, 0, validPeriods.length - 1), currentCount);
        if (targetPeriods >= 0) {
            return true;
        }
        // Past the last stage, the final value acts as a cycle. With "3,5,10", count 15 gives
        // (15-5)%10 == 0, a hit, while counts 7 and 10 miss.
        int lastStage = validPeriods[validPeriods.length - 2];
        if (currentCount > lastStage) {
            int cyc = validPeriods[validPeriods.length - 1];
            return (currentCount - lastStage) % cyc == 0;
        }
        return false;
    }

    /**
     * This handler holds no state of its own, since its counts live in UserValueStore.
     */
    @Override
    public void clear() {
        // Nothing to clear
    }
}
