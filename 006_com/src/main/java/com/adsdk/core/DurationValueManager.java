/*
 * Works out which user-duration period the current day falls into, as an ad source provider.
 * prepare must run first: it records the current time, counts the days since the start timestamp
 * held in ConfigStore, and passes that count and the configured period string to setupPeriods.
 * setupPeriods sets period and targetDurationPeriod and reports whether the day lands exactly on a
 * period boundary. getPriority reads a target segment from ConfigStore under the given key plus a
 * fixed suffix, and does not use the period fields.
 */
package com.adsdk.core;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DurationValueManager implements AdSourceProvider {
    private static final String TAG = "OxUserValueManager";
    public final String durationKey = "duration";
    public long startTime;
    public boolean periodMatched;
    public int period = -1;
    public int targetDurationPeriod = 0;

    @Override
    public void prepare() {
        startTime = System.currentTimeMillis();
        int daysBetween = CommonUtils.daysBetween(ConfigStore.getInstance().getStartTimestamp(), startTime);
        AdLog.logDebug(TAG, "initDuration daysBetween == " + daysBetween);
        String valuePeriods = ConfigStore.getInstance().getValuePeriods();
        AdLog.logDebug(TAG, "initDuration Periods == " + valuePeriods);
        // False also when the period string fails validation; in that case period keeps its
        // previous value, which is -1 before any successful run.
        periodMatched = setupPeriods(daysBetween, valuePeriods);
        AdLog.logDebug(TAG, "initDuration period == " + period + ", targetDurationPeriod == " + targetDurationPeriod);
    }

    @Override
    public int getPriority(String segmentKey) {
        segmentKey = segmentKey + SegmentConstants.TARGET_SEGMENT_KEY;
        int targetSegment = ConfigStore.getInstance().getTargetSegment(segmentKey);
        AdLog.logDebug(TAG, "getEcpmByDuration targetSegment == " + targetSegment);
        return targetSegment;
    }

    /**
     * 设置时间段
     *
     * @param daysBetween 距起始时间的天数
     * @param periods     逗号分隔的时间段节点，末位为超出节点后的循环周期
     * @return 是否恰好落在时间段节点上
     */
    public final boolean setupPeriods(int daysBetween, String periods) {
        boolean hasMatched = false;
        // 正则校验get到的value是否合法
        Pattern pattern = Pattern.compile("^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$");

        Matcher matcher = pattern.matcher(periods);
        // The pattern accepts only comma-separated positive integers without leading zeros, such
        // as 3,7,5. An empty string or a value such as 3,0 is logged as an error and yields false.
        if (!matcher.matches()) {
            AdEventUtil.logAdUserValueError(ConfigStore.getInstance().getUserValueName(), ConfigStore.getInstance().getUserValueConfig(), "valuePeriods Error : " + periods);
            AdLog.logWarn(TAG, "initDuration valuePeriods REGEX error");
            return false;
        }
        int[] periodsGroup = CommonUtils.parseIntArray(periods);
        if (periodsGroup.length == 0 || (periodsGroup.length == 1 && periodsGroup[0] == 0)) {
            AdEventUtil.logAdUserValueError(ConfigStore.getInstance().getUserValueName(), ConfigStore.getInstance().getUserValueConfig(), "valuePeriods Error : " + periods);
            AdLog.logWarn(TAG, "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        }

        // A single value is a fixed cycle, and day 0 always uses the first value. With 7 and day
        // 16, period is 7, targetDurationPeriod is 14 and there is no match; day 0 gives a target
        // of 0 and a match.
        if (periodsGroup.length == 1 || daysBetween == 0) {
            period = periodsGroup[0];
            targetDurationPeriod = (daysBetween / period) * period;
            hasMatched = daysBetween % period == 0;
        } else {
            // 去掉末位，剩余部分为时间段节点
            int[] copyPeriodsGroup = Arrays.copyOfRange(periodsGroup, 0, periodsGroup.length - 1);

            int index = CommonUtils.indexOf(copyPeriodsGroup, daysBetween);
            if (index >= 0) {
                if (index < copyPeriodsGroup.length - 1) {
                    // 命中非末尾节点：period 为与上一节点的差值，首个节点或只有两个值时取节点本身
                    index = CommonUtils.searchInsertPosition(copyPeriodsGroup, daysBetween);
                    if (index != 0 && periodsGroup.length != 2) {
                        // For nodes 3,7,12 with a trailing cycle of 5, a hit on 7 gives a period
                        // of 7 - 3 = 4 and a targetDurationPeriod of 7.
                        period = periodsGroup[index] - periodsGroup[index - 1];
                    } else {
                        period = periodsGroup[index];
                    }
                    targetDurationPeriod = copyPeriodsGroup[index];
                    hasMatched = true;
                } else {
                    // 命中末尾节点：period 取末位周期，targetDurationPeriod 为该节点
                    period = periodsGroup[periodsGroup.length - 1];
                    targetDurationPeriod = copyPeriodsGroup[copyPeriodsGroup.length - 1];
                    hasMatched = true;
                }
            } else {
                // 未命中节点：超过末尾节点时按末位周期取整；小于第一个节点时周期为0；
                // 落在两节点之间时取下一节点及其与上一节点的差值
                if (daysBetween > periodsGroup[periodsGroup.length - 2]) {
                    // With 3,7,5 and day 19, period is 5 and offset is 12, so targetDurationPeriod
                    // is 7 + 10 = 17 and there is no match; day 17 gives an offset of 10 and a
                    // match.
                    period = periodsGroup[periodsGroup.length - 1];
                    int offset = daysBetween - periodsGroup[periodsGroup.length - 2];
                    targetDurationPeriod = periodsGroup[periodsGroup.length - 2] + (offset / period) * period;
                    hasMatched = offset % period == 0;
                } else if (daysBetween < periodsGroup[0]) {
                    // Before the first node, such as day 2 with 3,7,5, both period and
                    // targetDurationPeriod are 0 and hasMatched stays false.
                    period = 0;
                    targetDurationPeriod = period;
                } else {
                    index = CommonUtils.searchInsertPosition(copyPeriodsGroup, daysBetween);
                    period = copyPeriodsGroup[index] - copyPeriodsGroup[index - 1];
                    targetDurationPeriod = copyPeriodsGroup[index];
                }
            }
        }
        return hasMatched;
    }
}
