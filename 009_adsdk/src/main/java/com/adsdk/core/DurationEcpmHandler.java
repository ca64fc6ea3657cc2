/*
 * Works out a per-ad-unit user value from eCPM samples, grouped into day-count periods. clear()
 * takes the days since first init, maps them onto the configured period list and sets
 * targetDurationPeriod and isResetDuration. putFloat() reads those fields. It either zeroes the
 * unit's stored totals when a new period begins, or averages the sample and saves the result
 * through UserValueTracker. getFloat() returns the cached value. putFloat reruns clear() once a
 * calendar day has passed since the last run.
 */
package com.adsdk.core;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.regex.Pattern;

public class DurationEcpmHandler implements UserValueAccumulator {

    public final String durationKey = "duration";
    /**
     * Accepts comma-separated positive integers with no leading zeros and no spaces. For example,
     * "1,3,7" matches, while "0", "1,,3" and "1, 3" do not.
     */
    public static final Pattern periodsPattern = Pattern.compile(
            "^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$"
    ); //Any number of periods cannot be 0

    /**
     * True when today's day count falls exactly on a period start.
     */
    public boolean isResetDuration;
    public int targetDurationPeriod = 0;
    /**
     * The time of the last clear(). isCrossingDay measures from it.
     */
    public long initCurrentTimeMillis;

    @Override
    public void clear() {
        // This is taken before the recompute, so a later crossing-day check counts from this
        // moment.
        initCurrentTimeMillis = System.currentTimeMillis();
        int daysBetween = CommonUtils.daysBetween(
                UserValueStore.getInstance().getFirstInit(),
                initCurrentTimeMillis
        );
        AdLog.debug("OxUserValueManager", "initDuration daysBetween == " + daysBetween);

        String periods = UserValueStore.getInstance().getDuration();
        AdLog.debug("OxUserValueManager", "initDuration Periods == " + periods);
        // parsePeriods also sets targetDurationPeriod as a side effect. On a rejected string it
        // leaves the previous target in place.
        isResetDuration = parsePeriods(daysBetween, periods);

        AdLog.debug("OxUserValueManager", "initDuration targetDurationPeriod == " + targetDurationPeriod);
    }

    @Override
    public float getFloat(String adUnitName) {
        // Reads the value stored under adUnitName plus the target suffix, which handleEcpmAverage
        // writes through UserValueTracker.
        float targetSegment = UserValueStore.getInstance().getCachedFloat(adUnitName + UserValueKeys.targetUserValueKey);
        AdLog.debug("OxUserValueManager", "getEcpmByDuration targetSegment == " + targetSegment);
        return targetSegment;
    }

    @Override
    public void putFloat(float adEcpm, String adUnitName) {
        EcpmCallback listener = EcpmStrategyProvider.getInstance().getStrategy();
        // With no strategy registered, the sample is dropped and no store value changes.
        if (listener == null) return;

        // Periods are recomputed only when at least one day has passed since clear() and the
        // configured order is "duration".
        if (isCrossingDay()) {
            AdLog.debug("OxUserValueManager", "handleEcpm: Crossing the sky, retry recalculate, initCurrentTimeMillis == " + initCurrentTimeMillis);
            clear();
        }
        final UserValueStore store = UserValueStore.getInstance();
        int lastDurationPeriod = store.getIntCount(adUnitName + UserValueKeys.firstDurationKey);
        AdLog.debug("OxUserValueManager", "handleEcpm: adUnitIdDurationPeriod == " + lastDurationPeriod +
                ", isResetDuration == " + isResetDuration + ", targetDurationPeriod == " + targetDurationPeriod);

        // Totals are zeroed only when the period changed and today starts a period. With
        // AverageUserValueHandler, the flush then averages (0 + adEcpm) / (0 + 1) = adEcpm.
        if (lastDurationPeriod != targetDurationPeriod && isResetDuration) {
            //Periods change
            resetDuration(adUnitName, targetDurationPeriod, store);
            // The listener gets flushing true, count 1 and sum equal to this sample, matching the
            // totals just zeroed.
            listener.onEcpmUpdated(adEcpm, adUnitName, true, 1, adEcpm);
            AdEvents.logAdUserValue(adUnitName, 1, adEcpm, true, durationKey, store.getFunction(), store.getFactor());
        } else {
            //No periodic cycle or same cycle
            handleEcpmAverage(adEcpm, adUnitName, listener, store);
        }
    }

    public final boolean isCrossingDay() {
        long currentTimeMillis = System.currentTimeMillis();
        int interval = CommonUtils.daysBetween(initCurrentTimeMillis, currentTimeMillis);
        return interval >= 1 && UserValueStore.getInstance().getOrder().equalsIgnoreCase(durationKey);
    }

    public final void resetDuration(String adUnitName, int currentAdUnitPeriod, UserValueStore store) {
        // Records the new period for the unit and zeroes its stored sum and count. Later samples
        // in the same period then skip this branch.
        store.putIntCount(adUnitName + UserValueKeys.firstDurationKey, currentAdUnitPeriod);
        store.putFloatCount(adUnitName + UserValueKeys.ecpmKey, 0f);
        store.putIntCount(adUnitName + UserValueKeys.countKey, 0);
    }

    public final void handleEcpmAverage(
            float adEcpm, String adUnitName,
            EcpmCallback listener, UserValueStore store
    ) {
        String adEcpmKey = adUnitName + UserValueKeys.ecpmKey;
        String adCountKey = adUnitName + UserValueKeys.countKey;
        float lastAdSumEcpm = store.getFloatCount(adEcpmKey);
        int newAdCount = store.getIntCount(adCountKey);
        // UserValueManager2 gets the latest sample as its value. Other listeners get the running
        // mean, e.g. a sum of 20 over 3 samples plus 8 gives 28 / 4 = 7.
        if (listener instanceof UserValueManager2) {
            newAdCount = 1;
        } else {
            newAdCount +=1;//Accumulated value
        }
        float doubleSum = (listener instanceof UserValueManager2) ? adEcpm : (lastAdSumEcpm + adEcpm);
        // newAdCount is at least 1 here as long as the stored count is not negative, so the
        // division has a nonzero divisor.
        float adSegmentEcpm = doubleSum / newAdCount;
        AdLog.debug("OxUserValueManager", "handleEcpm: newSum == " + doubleSum + ", adCount == " + newAdCount +
                ", averageEcpm == " + adSegmentEcpm);
        UserValueTracker.getInstance().saveUserValue(adUnitName, adSegmentEcpm);

        // With AverageUserValueHandler, this call adds the sample to the stored totals only after
        // the average above has been saved.
        listener.onEcpmUpdated(adEcpm, adUnitName, false, 1, adEcpm);
        // The logged count is the incremented one, or 1 for UserValueManager2.
        AdEvents.logAdUserValue(
                adUnitName, newAdCount, adEcpm, false, durationKey, store.getFunction(), store.getFactor()
        );
    }


    public final boolean parsePeriods(int daysBetween, String valuePeriods) {
        // An empty or malformed string logs an error and returns false, so no reset happens.
        if (TextUtils.isEmpty(valuePeriods) || !periodsPattern.matcher(valuePeriods).matches()) {
            logPeriodsError(valuePeriods, "initDuration valuePeriods REGEX error");
            return false;
        }
        int[] periodsArray = CommonUtils.parseIntArray(valuePeriods);
        if (periodsArray.length == 0) {
            logPeriodsError(valuePeriods, "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
            return false;
        }
        // A single period, or day 0, treats the first entry as a repeating cycle length.
        if (periodsArray.length == 1 || daysBetween == 0) {
            return computeDurationPeriod(daysBetween, periodsArray[0]);
        } else {
            return findDurationPeriod(daysBetween, periodsArray);
        }
    }

    public final boolean computeDurationPeriod(int daysBetween, int firstPeriod) {
        // The target is the latest multiple of the period not above daysBetween. With period 7,
        // day 10 gives target 7 and false, day 14 gives 14 and true, and day 0 gives 0 and true.
        targetDurationPeriod = (daysBetween / firstPeriod) * firstPeriod;
        return daysBetween % firstPeriod == 0;
    }

    /**
     * All entries but the last are read as explicit boundaries, and the last as the cycle length
     * after the final boundary. With "1,3,7", day 3 matches a boundary and returns true. Past 3,
     * day 17 gives remainder 14, target 3 + 14 = 17 and true, while day 12 gives target 3 + 7 = 10
     * and false.
     */
    public final boolean findDurationPeriod(int daysBetween, int[] periodsArray) {
        int[] arrayLessOne = Arrays.copyOf(periodsArray, periodsArray.length - 1);
        int lastPeriod = periodsArray[periodsArray.length - 1];
        int indexOf = CommonUtils.indexOf(arrayLessOne, daysBetween);
        if (indexOf >= 0) {
            targetDurationPeriod = arrayLessOne[indexOf];
            return true;
        }
        // Position 0 means the day count is below the first boundary, so the target is 0 and no
        // reset happens.
        int firstIndexOf = CommonUtils.searchInsertPosition(arrayLessOne, daysBetween);
        if (firstIndexOf == 0) {
            targetDurationPeriod = 0;
            return false;
        } else if (firstIndexOf == arrayLessOne.length) {
            int addition = arrayLessOne[arrayLessOne.length - 1];
            int remainder = daysBetween - addition;
            targetDurationPeriod = addition + ((remainder / lastPeriod) * lastPeriod);
            return remainder % lastPeriod == 0;
        } else {
            targetDurationPeriod = arrayLessOne[firstIndexOf];
            return false;
        }
    }

    /**
     * Sends the error to both the analytics event and the debug log, tagged with the current order
     * and function.
     */
    public final void logPeriodsError(String valuePeriods, String error) {
        AdEvents.logAdUserValueError(
                UserValueStore.getInstance().getOrder(),
                UserValueStore.getInstance().getFunction(),
                "valuePeriods Error : " + valuePeriods + " (" + error + ")"
        );
        AdLog.debug("OxUserValueManager", "initDuration valuePeriods error: " + error + " - " + valuePeriods);
    }
}
