/*
 * Tracks eCPM per ad unit against day-based periods, which come from a comma-separated period
 * string and the number of days since the stored first-init time. reset fixes the baseline time
 * and runs initPeriods, which sets period and targetDurationPeriod and reports whether today falls
 * on a period boundary. handleEcpmByQuantity compares each unit's stored period with the current
 * target. On a new period it clears the unit's stored sum and count; otherwise it adds the new
 * eCPM to the stored sum for averaging. In both cases it notifies the registered listener and logs
 * a tracking event.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserValueManager implements EcpmTracker {

    private static final String TAG = "OxUserValueManager";

    /**
     * period stays -1 until reset runs initPeriods, and targetDurationPeriod is the day count at
     * which the current period began.
     */
    public int period = -1, targetDurationPeriod = 0;
    public boolean isResetDuration;
    /**
     * This is the baseline for detecting a day change in handleEcpmByQuantity, and only reset sets
     * it.
     */
    public long initCurrentTimeMillis;

    @Override
    public void reset() {
        this.initCurrentTimeMillis = System.currentTimeMillis();
        // inits the period
        long firstInitTime = UserValuePreferences.getInstance().getFirstInitTime();
        int daysBetween = UserValueUtils.daysBetween(firstInitTime, initCurrentTimeMillis);
        Logger.logDebug(TAG, "initDuration daysBetween == " + daysBetween);
        String periods = UserValuePreferences.getInstance().getDuration();
        Logger.logDebug(TAG, "initDuration Periods == " + periods);
        boolean isHit = initPeriods(daysBetween, periods);
        this.isResetDuration = isHit;

        Logger.logDebug(TAG, "initDuration period == " + period + ", targetDurationPeriod == " + targetDurationPeriod);
    }

    @Override
    public float getEcpmByQuantity(String adUnitId) {
        float ecpm = UserValuePreferences.getInstance().getRecentFloat(adUnitId + UvKeys.TARGET_ECPM_KEY);
        Logger.logDebug(TAG, "getEcpmByDuration return ECPM == " + ecpm);
        return ecpm;
    }

    @Override
    public void handleEcpmByQuantity(float ecpm, String adUnitId) {
        EcpmListener ecpmListener = ValueManagerHolder.getInstance().getEcpmListener();
        if (ecpmListener == null) return;

        // 每天更新一次，防止跨天情况下判断有误
        long currentTimeMillis = System.currentTimeMillis();
        int duration = UserValueUtils.daysBetween(initCurrentTimeMillis, currentTimeMillis);
        // Periods are recomputed once at least one day has passed and only when the order
        // is "duration", compared case-insensitively.
        if (duration >= 1 && UserValuePreferences.getInstance().getOrder().equalsIgnoreCase("duration")) {
            Logger.logDebug(TAG, "handleEcpmByDuration Crossing the sky, retry recalculate, initCurrentTimeMillis == " + initCurrentTimeMillis);
            reset();
        }

        // A new period starts only when the unit's stored period differs from the target and reset
        // also found today to be a boundary. On other days a mismatch falls to the same-period
        // branch.
        int adUnitIdDurationPeriod = UserValuePreferences.getInstance().getInt(adUnitId + UvKeys.FIRST_DURATION_KEY);
        Logger.logDebug(TAG, "handleEcpmByDuration adUnitIdDurationPeriod == " + adUnitIdDurationPeriod + ",isResetDuration == " + isResetDuration + ", targetDurationPeriod == " + targetDurationPeriod);
        float targetEcpmValue;
        int adCount = 1;
        // 该id对应的时长周期所属的ECPM变更
        if (adUnitIdDurationPeriod != targetDurationPeriod && isResetDuration) {
            // 更新
            UserValuePreferences.getInstance().putInt2(adUnitId + UvKeys.FIRST_DURATION_KEY, targetDurationPeriod);
            // Starting a period clears the stored sum and count. The listener is told the period
            // is new, with a count of 1 and the new eCPM as its target.
            UserValuePreferences.getInstance().putFloat2(adUnitId + UvKeys.ECPM_KEY, 0.0f);
            UserValuePreferences.getInstance().putInt2(adUnitId + UvKeys.COUNT_KEY, 0);
            targetEcpmValue = ecpm;
            ecpmListener.updateEcpm(ecpm, adUnitId, true, adCount, targetEcpmValue);
            // 新的时间段
            AdEventTracker.trackUserValueDuration(adUnitId, adCount, targetEcpmValue, UserValuePreferences.getInstance().getFunction());
        } else {
            // 相同周期
            float ecpmValue = UserValuePreferences.getInstance().getFloat(adUnitId + UvKeys.ECPM_KEY);
            targetEcpmValue = ecpm + ecpmValue;
            int count = UserValuePreferences.getInstance().getInt(adUnitId + UvKeys.COUNT_KEY);
            adCount = count + 1;
            // For a DurationEcpmUpdater listener the count is forced to 1, so averageEcpm receives
            // 1 whatever count is stored.
            if(ecpmListener instanceof DurationEcpmUpdater) {
                adCount = 1;
            }
            float meanEcpm = UserValueUtils.averageEcpm(targetEcpmValue, adCount);
            Logger.logDebug(TAG, "handleEcpmByDuration ecpmSum == " + ecpmValue + ", adCount == "+adCount+", durationEcpm == " + meanEcpm);

            // 更新
            UserValuePreferences.getInstance().putRecentFloat(adUnitId + UvKeys.TARGET_ECPM_KEY, ecpm);

            ecpmListener.updateEcpm(ecpm, adUnitId, false, 1, ecpm);
            AdEventTracker.trackUserValueDuration(adUnitId, adCount, meanEcpm, UserValuePreferences.getInstance().getFunction());
        }
    }

    /* =====  Util ======= */
    // 初始化period, 判断是否命中 Return true if hit the target period
    public final boolean initPeriods(int daysBetween, String periods) {
        // 输入重置时长字符串，必须满足正则表达式
        String regex = "^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$";
        // The pattern accepts only comma-separated positive integers with no leading zeros or
        // spaces: "3,7,5" passes, while "0", "3,07" and "3, 7" are reported as errors and leave
        // the fields unchanged.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(periods);
        if (!matcher.matches()) {
            AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "valuePeriods Error : " + periods);
            Logger.logInfo(TAG, "initDuration valuePeriods REGEX error");
            return false;
        }

        int[] intPeriods = UserValueUtils.parsePeriods(periods);

        //[0] 0的情况不考虑
        if (intPeriods.length == 0 || (intPeriods.length == 1 && intPeriods[0] == 0)) {
            AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(), UserValuePreferences.getInstance().getFunction(), "valuePeriods Error : " + periods);
            Logger.logInfo(TAG, "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        }

        //[1] 输入只有一个数字
        if (intPeriods.length == 1 || daysBetween == 0) {
            // With a single period p, the target rounds daysBetween down to a multiple of p. For
            // {7}, day 10 gives target 7 and no hit, and day 14 gives target 14 and a hit. Day 0
            // also takes this branch, so {3,7,5} on day 0 gives period 3, target 0 and a hit.
            this.period = intPeriods[0];
            this.targetDurationPeriod = daysBetween / this.period * this.period;
            return daysBetween % this.period == 0;
        }

        //[2] 输入有多个数字
        // 以下操作都在的都只在n-1 个数字里面找，因为最后一个数字给第n个区间用
        int[] periodsTemp = Arrays.copyOfRange(intPeriods, 0, intPeriods.length - 1);
        int i = UserValueUtils.findPeriodIndex(periodsTemp, daysBetween);
        if (i < 0) {
            //若找不到
            //[2-1] 天数大于最大区间,找比较大的时候，len-2,用最后一个数字
            int lastMaxValue = intPeriods[intPeriods.length - 2];
            int firstMinValue = intPeriods[0];

            // Past the last boundary, the last number repeats as the period. For {3,7,5} on day
            // 17, the period is 5 and the target is 7 + 10/5*5 = 17, a hit because 10 is a
            // multiple of 5; day 19 gives target 17 and no hit.
            if (daysBetween > lastMaxValue) {
                this.period = intPeriods[intPeriods.length - 1];
                this.targetDurationPeriod = lastMaxValue + (daysBetween - lastMaxValue) / this.period * this.period;
                if ((daysBetween - lastMaxValue) % this.period == 0) {
                    return true;
                }
                return false;
            } else if (daysBetween < firstMinValue) {
                //[2-2]天数比整个区间都小
                //直接不命中
                this.period = 0;
                this.targetDurationPeriod = 0;
                return false;
            } else {
                //[2-4]在小区间内。不要超过第n-1个数字，包头不包尾，闭区间
                int index = UserValueUtils.findSegmentIndex(periodsTemp, daysBetween);
                // Between two boundaries, the period is the gap between them and the target is the
                // upper boundary found by findSegmentIndex. This case never reports a hit.
                this.period = periodsTemp[index] - periodsTemp[index - 1];
                this.targetDurationPeriod = periodsTemp[index];
                return false;//只能是false
            }
        } else {
            if (i < periodsTemp.length - 1) {
                //[2-3]在等于某一个数字。或者某个小区间左闭右开[)
                int index = UserValueUtils.findSegmentIndex(periodsTemp, daysBetween);
                if (index == 0 || intPeriods.length == 2/*特殊情况只有两个数字，后一个数字不参与运算*/) {
                    //[a]只有在第一个第n-1个数字上。不影响后续人群
                    this.period = intPeriods[index];
                } else {
                    //[b]在其他数字上，计算间隔时长
                    this.period = intPeriods[index] - intPeriods[index - 1];
                }
                this.targetDurationPeriod = periodsTemp[index];
                return true;
            } else {
                // When the found index is that of the last boundary or later, the last number
                // becomes the period and the last boundary becomes the target, and this is
                // reported as a hit.
                this.period = intPeriods[intPeriods.length - 1];
                this.targetDurationPeriod = periodsTemp[periodsTemp.length - 1];
                return true;
            }
        }
    }
}
