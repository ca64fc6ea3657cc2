/*
 * Decides whether the user-value duration rule applies today, from the days between the configured
 * start time and now and a comma-separated periods string. init computes those days and lets
 * validatePeriods set period and targetPeriod and return the enabled flag. getSegment reads the
 * configured segment for the placement plus a fixed suffix.
 */
package com.adsdk.adapter;

import androidx.annotation.NonNull;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserValueDuration implements UserValueSource {
    public boolean enabled;
    public final String durationKey = "duration";
    /**
     * Stays -1 until init runs validatePeriods; set to 0 when the days fall before the first
     * configured boundary.
     */
    public int period = -1;
    public int targetPeriod = 0;
    public long startMillis;

    @Override
    public void init() {
        startMillis = System.currentTimeMillis();
        int daysBetween = PeriodUtils.daysBetween(UserValueConfig.getInstance().getStartTime(), startMillis);
        AdLog.log("OxUserValueManager", "initDuration daysBetween == " + daysBetween);
        String valuePeriods = UserValueConfig.getInstance().getPeriods();
        AdLog.log("OxUserValueManager", "initDuration Periods == " + valuePeriods);
        enabled = validatePeriods(daysBetween, valuePeriods);
        AdLog.log("OxUserValueManager", "initDuration period == " + period + ", targetDurationPeriod == " + targetPeriod);
    }

    @Override
    public int getSegment(@NonNull String placement) {
        String longTimePlacement = placement + SegmentConstants.SEGMENT_SUFFIX;
        int targetSegment = UserValueConfig.getInstance().getSegmentValue(longTimePlacement);


        AdLog.log("OxUserValueManager", "getEcpmByDuration targetSegment == " + targetSegment);
        return targetSegment;
    }

    public final boolean validatePeriods(int daysBetween, @NonNull String valuePeriods) {
        // Accepts only positive integers without leading zeros, joined by single commas, such as
        // "3,7,30"; "", "0", "03" and "3,,7" fail and are reported as errors.
        String regex = "^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$";
        Pattern patternPeriods = Pattern.compile(regex);
        Matcher matcherPeriods = patternPeriods.matcher(valuePeriods);
        if (!matcherPeriods.matches()) {
            AdEventUtil.logAdUserValueError(UserValueConfig.getInstance().getPlacement(), UserValueConfig.getInstance().getUnitId(), "valuePeriods Error : " + valuePeriods);
            AdLog.error("OxUserValueManager", "initDuration valuePeriods REGEX error");
            return false;
        }
        int[] periods = PeriodUtils.parsePeriods(valuePeriods);
        if (periods.length == 0 || (periods.length == 1 && periods[0] == 0)) {
            AdEventUtil.logAdUserValueError(UserValueConfig.getInstance().getPlacement(), UserValueConfig.getInstance().getUnitId(), "valuePeriods Error : " + valuePeriods);
            AdLog.error("OxUserValueManager", "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        }
        // With several entries, all but the last act as boundaries, and the last is the repeat
        // step used beyond the final boundary.
        if (periods.length != 1 && daysBetween != 0) {
            //period length > 1 && days != 0
            int[] range = Arrays.copyOfRange(periods, 0, periods.length - 1);
            int rangeIndex = PeriodUtils.findPeriodIndex(range, daysBetween);
            // A negative index from findPeriodIndex is split by comparing the day count with the
            // last and the first boundary.
            if (rangeIndex < 0) {
                int lastRangeMax = periods[periods.length - 2];
                int firstRangeMax = periods[0];
                // Example with "3,7,30": day 67 gives a surplus of 60, period 30, targetPeriod
                // 7+2*30=67 and true; day 50 gives a surplus of 43, targetPeriod 37 and false.
                if (daysBetween > lastRangeMax) {
                    period = periods[periods.length - 1];
                    int surplusDays = daysBetween - lastRangeMax;
                    int calculateCount = surplusDays / period;
                    targetPeriod = lastRangeMax + calculateCount * period;
                    return (surplusDays % period == 0);
                } else if (daysBetween < firstRangeMax) {
                    //小于第一个区间
                    period = 0;
                    targetPeriod = 0;
                    return false;
                } else {
                    //落在两个区间之间
                    int segmentIndex = PeriodUtils.findSegmentIndex(range, daysBetween);
                    // targetPeriod is the boundary picked by findSegmentIndex and period is its
                    // gap to the previous boundary; the rule stays off between boundaries.
                    targetPeriod = range[segmentIndex];
                    period = targetPeriod - range[segmentIndex - 1];
                    return false;
                }

            }
            if (rangeIndex < range.length - 1) {
                //在range的区间范围内
                int segmentIndex = PeriodUtils.findSegmentIndex(range, daysBetween);
                // The first segment, or a two-entry list, uses the entry itself as period; any
                // other segment uses the gap to the previous entry.
                if (segmentIndex == 0 || periods.length == 2) {
                    //在第一个区间或只有两个配置
                    period = periods[segmentIndex];
                } else {
                    period = periods[segmentIndex] - periods[segmentIndex - 1];
                }
                targetPeriod = range[segmentIndex];
                return true;
            }
            //在range最大值外，
            period = periods[periods.length - 1];
            targetPeriod = range[range.length - 1];
            return true;
        } else {
            //period length == 1 || days == 0
            period = periods[0];
            int i = daysBetween / period;
            targetPeriod = i * period;
            return (daysBetween % period == 0);
        }


    }

}
