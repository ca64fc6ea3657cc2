/*
 * Counts ad events per ad unit and decides, from the period expression in UserValueStore, whether
 * the current event falls on a period. putFloat reports each eCPM with that decision to the
 * strategy from EcpmStrategyProvider, increments the unit's count and logs the event.
 * isPeriodMatch turns a comma list into fixed positions plus a repeating step.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.regex.Pattern;

public class UserValueManager implements UserValueAccumulator {

    public UserValueManager() {

    }


    @Override
    public float getFloat(String adUnitName) {
        // The key is the ad unit name joined with the target-value suffix, so each unit keeps its
        // own value.
        float targetSegment = UserValueStore.getInstance().getCachedFloat(adUnitName + UserValueKeys.targetUserValueKey);
        AdLog.debug("OxUserValueManager", "getEcpmByQuantity targetSegment == " + targetSegment);
        return targetSegment;
    }

    @Override
    public void putFloat(float ecpm, String adUnitName) {
        EcpmListener ecpmListener = EcpmStrategyProvider.getInstance().getStrategy();
        // Without a strategy nothing is counted or logged, and the unit's count does not advance.
        if (ecpmListener == null) return;
        AdLog.debug("OxUserValueManager", "handleEcpmByQuantity ecpm == " + ecpm + ", adUnitName == " + adUnitName);
        String Periods = UserValueStore.getInstance().getQuantity();
        AdLog.debug("OxUserValueManager", "getEcpmByQuantity Periods == " + Periods);
        int adCount = UserValueStore.getInstance().getIntCount(adUnitName + UserValueKeys.qCountKey);
        AdLog.debug("OxUserValueManager", "getEcpmByQuantity adCount == " + adCount);
        // The count is one-based for the event being recorded: a unit recorded twice before
        // evaluates count 3.
        int count = adCount + 1;
        boolean isPeriod = isPeriodMatch(count, Periods);
        AdLog.debug("OxUserValueManager", "getEcpmByQuantity isPeriod == " + isPeriod);
        // On a period the strategy receives true with 0 and 0; otherwise it receives false with 1
        // and the eCPM itself.
        if (isPeriod) {
            ecpmListener.onEcpmRecorded(ecpm, adUnitName, true, 0, 0);
        } else {
            ecpmListener.onEcpmRecorded(ecpm, adUnitName, false, 1, ecpm);
        }
        UserValueStore.getInstance().addInt(adUnitName + UserValueKeys.qCountKey, 1);
        AdEventLogger.logAdUserValue(adUnitName, count, ecpm, isPeriod, "quantity", UserValueStore.getInstance().getFunction(), UserValueStore.getInstance().getFactor());
    }

    /**
     * 判断周期条件是否满足
     *
     * @param count        除值
     * @param valuePeriods 条件表达式，如"1,2,3"、"1"、"0"、"1,2,1"
     */
    public final boolean isPeriodMatch(int count, String valuePeriods) {
        // Accepts only comma-separated positive integers with no leading zeros or spaces. Inputs
        // such as "0", "" or "1, 2" are logged as errors here and give false.
        Pattern r = Pattern.compile("^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$");
        if (!r.matcher(valuePeriods).matches()) {
            AdEventLogger.logAdUserValueError(UserValueStore.getInstance().getOrder(), UserValueStore.getInstance().getFunction(), "valuePeriods Error : " + valuePeriods);
            AdLog.warn("OxUserValueManager", "initDuration valuePeriods REGEX error");
            return false;
        }

        // 统一为整数数组
        int[] periods = CommonUtils.parseIntArray(valuePeriods);
        if (periods.length == 0 || (periods.length == 1 && periods[0] == 0)) {
            AdEventLogger.logAdUserValueError(UserValueStore.getInstance().getOrder(), UserValueStore.getInstance().getFunction(), "valuePeriods Error : " + valuePeriods);
            AdLog.warn("OxUserValueManager", "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        }

        // A single entry works as a step: "3" matches counts 3, 6 and 9. A count of 0 is tested
        // against the first entry alone and always matches.
        if (periods.length == 1 || count == 0) {
            return count % periods[0] == 0;
        }

        // 检查范围条件
        int beforeLast = periods[periods.length - 2];
        // Every entry except the last is an exact position; the last is a step counted from the
        // second-to-last. For "1,2,3", counts 1 and 2 match directly and 5, 8 and 11 match as
        // (count - 2) % 3 == 0, while 3, 4 and 6 do not.
        int i = CommonUtils.indexOf(Arrays.copyOfRange(periods, 0, periods.length - 1), count);
        if (i >= 0) {
            return true;
        }

        // 检查步长条件
        if (count > beforeLast) {
            int step = periods[periods.length - 1];
            return (count - beforeLast) % step == 0;
        }

        return false;
    }

    @Override
    public void clear() {

    }
}
