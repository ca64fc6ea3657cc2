/*
 * Keeps a per-ad-unit average of ad revenue that restarts at configured day boundaries, counted
 * from the user's first init. clear() takes the days since first init and the stored period
 * string. From these it derives targetDurationPeriod and whether today is exactly a boundary.
 * putFloat then either zeroes the unit's stored sum and count, or adds the revenue and saves the
 * new average. It zeroes them when the unit's recorded period differs from the target on a
 * boundary day. putFloat calls clear() again when a day or more has passed since the last clear
 * and the stored order is "duration".
 */
package com.adsdk.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * 基于时间积累的策略
 */
public class UserValueManager4 implements ValueStore {
    public final String durationType = "duration";
    /**
     * Start day, counted from first init, of the period today falls in. It stays 0 until clear()
     * computes it.
     */
    public int targetDurationPeriod = 0;
    /**
     * Time of the last clear(). shouldRecalculate measures the elapsed days from here.
     */
    public long initCurrentTimeMillis;
    /**
     * True only when today lands exactly on a period boundary. Only then may putFloat reset a
     * unit.
     */
    public boolean isResetDuration;
    // 正则表达式：第一位必须为正数，且从第二位开始不能有 0 打头的数字
    public static final Pattern PERIODS_PATTERN = Pattern.compile("^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$");

    public UserValueManager4() {
    }

    /**
     * 初始化时长周期
     */
    @Override
    public void clear() {
        initCurrentTimeMillis = System.currentTimeMillis();
        // Whole days from first init to now. This count drives every period computation below.
        int daysBetween = PeriodParser.daysBetween(UserValueStore.getInstance().getFirstInit(), initCurrentTimeMillis);
        Logger.log("OxUserValueManager", "initDuration daysBetween == " + daysBetween);

        String Periods = UserValueStore.getInstance().getDuration();
        Logger.log("OxUserValueManager", "initDuration Periods == " + Periods);

        // An invalid period string yields false and leaves targetDurationPeriod as it was, so no
        // unit is reset until a valid string is read.
        isResetDuration = initDurationPeriods(daysBetween, Periods);
        Logger.log("OxUserValueManager", "initDuration targetDurationPeriod == " + targetDurationPeriod);
    }


    /**
     * 读取 adUnitId 对应的目标分段值
     */
    @Override
    public float getFloat(String adUnitId) {
        // Reads the value stored under adUnitId plus the targetUserValueKey suffix.
        float targetSegment = UserValueStore.getInstance().getCachedFloat(adUnitId + SuffixKeys.targetUserValueKey);
        Logger.log("OxUserValueManager", "getEcpmByDuration targetSegment == " + targetSegment);
        return targetSegment;
    }

    @Override
    public void putFloat(float adRevenueMicros, String adUnitId) {
        EcpmCallback handleEcpm = UserValueManager.getInstance().getEcpmHandler();
        // With no eCPM handler registered, the revenue is dropped and nothing is stored or logged.
        if (handleEcpm == null) return;

        if (shouldRecalculate()) {
            Logger.log("OxUserValueManager", "handleEcpm: Crossing the sky, retry recalculate, initCurrentTimeMillis == " + initCurrentTimeMillis);
            clear();
        }
        UserValueStore valueStore = UserValueStore.getInstance();
        int adUnitIdDurationPeriod = valueStore.getIntCount(adUnitId + SuffixKeys.firstDurationKey);
        Logger.log("OxUserValueManager", "handleEcpm: adUnitIdDurationPeriod == " + adUnitIdDurationPeriod + ", isResetDuration == " + isResetDuration + ", targetDurationPeriod == " + targetDurationPeriod);
        // 周期变化且需要重置时，重置该 adUnitId 的数据
        if (adUnitIdDurationPeriod != targetDurationPeriod && isResetDuration) {
            // Reached when today is a boundary and the unit still holds an older period. With
            // periods "7" on day 14, a unit stored at 7 is moved to 14 and its sum and count are
            // zeroed. The revenue of this call is reported but not added to the stored totals.
            // Later calls that day find a matching period and accumulate normally.
            resetDuration(adUnitId, targetDurationPeriod, valueStore);
            handleEcpm.onEcpmUpdated(adRevenueMicros, adUnitId, true, 1, adRevenueMicros);
            AdEvents.logAdUserValue(adUnitId, 1, adRevenueMicros, true, durationType, valueStore.getFunction(), valueStore.getFactor());
        } else {
            recordEcpm(adRevenueMicros, adUnitId, handleEcpm, valueStore);
        }
    }

    /**
     * 判断是否需要重新计算（当前时间与初始化时间相差一天以上，且策略为 duration）
     */
    public final boolean shouldRecalculate() {
        int daysDiff = PeriodParser.daysBetween(initCurrentTimeMillis, System.currentTimeMillis());
        // A reset needs at least one day since the last clear() and an order equal to "duration",
        // ignoring case, so "Duration" also matches.
        return daysDiff >= 1 && UserValueStore.getInstance().getOrder().equalsIgnoreCase(durationType);
    }

    /**
     * 重置时间（恢复初始的默认数据）
     */
    public final void resetDuration(String adUnitId, int targetDurationPeriod, UserValueStore valueStore) {
        valueStore.putIntCount(adUnitId + SuffixKeys.firstDurationKey, targetDurationPeriod);
        valueStore.putFloatCount(adUnitId + SuffixKeys.ecpmKey, 0f);
        valueStore.putIntCount(adUnitId + SuffixKeys.countKey, 0);
    }

    /**
     * 计算平均 ecpm 并回调
     */
    public final void recordEcpm(float adRevenueMicros, String adUnitId, EcpmCallback handleEcpm, UserValueStore valueStore) {
        String keyTotalEcpm = adUnitId + SuffixKeys.ecpmKey;
        String KeyTotalAdCount = adUnitId + SuffixKeys.countKey;

        float totalEcpm = valueStore.getFloatCount(keyTotalEcpm);
        int totalAdCount = valueStore.getIntCount(KeyTotalAdCount);

        // UserValueManager2 时只取本次值，计数为 1
        boolean isInstanceMan2 = handleEcpm instanceof UserValueManager2;
        // With a UserValueManager2 handler the history is ignored: the count becomes 1 and the
        // average equals this revenue. Otherwise, with a stored sum 3.0, count 2 and new revenue
        // 1.5, the result is count 3, sum 4.5 and average 1.5.
        totalAdCount = isInstanceMan2 ? 1 : totalAdCount + 1;
        float newSum = isInstanceMan2 ? adRevenueMicros : totalEcpm + adRevenueMicros;
        float averageEcpm = newSum / totalAdCount;
        Logger.log("OxUserValueManager", "handleEcpm: newSum == " + newSum + ", adCount == " + totalAdCount + ", averageEcpm == " + averageEcpm);
        // The tracker receives the average. The callback gets this call's raw revenue with false
        // as its third argument, and the event gets the new count and sum.
        UserValueTracker.getInstance().saveUserValue(adUnitId, (float) averageEcpm);

        handleEcpm.onEcpmUpdated(adRevenueMicros, adUnitId, false, 1, adRevenueMicros);

        AdEvents.logAdUserValue(adUnitId, totalAdCount, newSum, false, durationType, valueStore.getFunction(), valueStore.getFactor());
    }

    /**
     * 校验 valuePeriods 的格式并计算目标周期。
     */
    public final boolean initDurationPeriods(int daysBetween, String Periods) {
        // 使用文件定义的正则表达式检查字符串的格式
        if (TextUtils.isEmpty(Periods) || !PERIODS_PATTERN.matcher(Periods).matches()) {
            // Reached for null, empty or malformed strings. For example "7,30,90" passes, while
            // "0,7", "7,07", "7, 30" and "7," fail.
            logPeriodsError(Periods, "initDuration valuePeriods REGEX error");
            return false;
        }

        // 解析出周期数组
        int[] periodsArray = PeriodParser.parseIntArray(Periods);
        if (periodsArray.length == 0) {
            logPeriodsError(Periods, "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        }
        // A single period, or day 0, uses the simple multiple rule with the first entry. So "7,30"
        // on day 0 gives target 0 and a boundary. Longer lists use fixed milestones plus a
        // repeating tail.
        return periodsArray.length == 1 || daysBetween == 0 ? computeTargetPeriod(daysBetween, periodsArray[0]) : computeTargetPeriods(daysBetween, periodsArray);
    }

    /**
     * 按单一周期计算目标周期
     */
    public final boolean computeTargetPeriod(int daysBetween, int valuePeriod) {
        // Integer division floors to the latest multiple. With period 7, day 17 gives target 14
        // and no boundary (17 % 7 = 3), while day 21 gives 21 and a boundary.
        targetDurationPeriod = daysBetween / valuePeriod * valuePeriod;
        return daysBetween % valuePeriod == 0;
    }

    /**
     * 两项及以上：前面各项为固定节点，最后一项为超过最后节点后的循环周期。
     * 返回当前天数是否正好落在某个节点上。
     */
    public final boolean computeTargetPeriods(int daysBetween, int[] valuePeriodsArray) {
        // For "3,10,7", the milestones are [3,10] and 7 repeats after the last milestone.
        int[] leadingPeriods = Arrays.copyOf(valuePeriodsArray, valuePeriodsArray.length - 1);
        int lastPeriod = valuePeriodsArray[valuePeriodsArray.length - 1];

        // A day equal to a milestone, such as day 10, sets that milestone as the target and counts
        // as a boundary.
        int indexOf = PeriodParser.indexOf(leadingPeriods, daysBetween);
        if (indexOf >= 0) {
            targetDurationPeriod = leadingPeriods[indexOf];
            return true;
        }

        int insertionIndex = PeriodParser.insertionPoint(leadingPeriods, daysBetween);
        if (insertionIndex == 0) {
            targetDurationPeriod = 0;
            return false;
        }
        if (insertionIndex == leadingPeriods.length) {
            int lastLeadingPeriod = leadingPeriods[leadingPeriods.length - 1];
            int diff = daysBetween - lastLeadingPeriod;
            // Past the last milestone the tail period repeats. For "3,10,7", day 24 gives diff 14,
            // so target 24 and a boundary. Day 20 gives diff 10, so target 17 and no boundary.
            targetDurationPeriod = lastLeadingPeriod + (diff / lastPeriod) * lastPeriod;
            return diff % lastPeriod == 0;
        }
        targetDurationPeriod = leadingPeriods[insertionIndex];
        return false;
    }

    /**
     * 验证失败上报，并打印log
     */
    public final void logPeriodsError(String Periods, String setup) {
        // Sends the rejected string with the current order and function to analytics, so bad
        // configuration shows up beyond the local log.
        AdEvents.logAdUserValueError(UserValueStore.getInstance().getOrder(), UserValueStore.getInstance().getFunction(), "valuePeriods Error : " + Periods + " (" + setup + ")");
        Logger.log("OxUserValueManager", "initDuration valuePeriods error: " + setup + " - " + Periods);
    }

}
