/*
 * Decides, per ad unit, whether each new eCPM falls on a configured period, and forwards the
 * result to the registered UserValueListener. Values live in UserValuePreferences under keys built
 * from the ad unit ID. handleEcpmByQuantity reads a per-unit count and tests count plus one
 * against the configured period list with isPeriodMatch. It then notifies the listener and adds
 * one to the stored count.
 */
package com.adsdk.core;

import java.util.Arrays;
import java.util.regex.Pattern;

public class UserValueEcpmTracker implements EcpmTracker {

    @Override
    public void reset() {

    }

    @Override
    public float getEcpmByQuantity(String adUnitId) {
        float targetEcpm = UserValuePreferences.getInstance().getRecentFloat(adUnitId + UvKeys.TARGET_ECPM_KEY);
        Logger.log("OxUserValueManager","getEcpmByQuantity targetEcpm == "+targetEcpm);
        return targetEcpm;
    }

    @Override
    public void handleEcpmByQuantity(float ecpm, String adUnitId) {
        UserValueListener listener = ValueManagerHolder.getInstance().getListener();
        // Without a listener the method returns before the count is read or incremented, so such
        // calls do not advance the period.
        if (listener == null) {
            return;
        }
        Logger.log("OxUserValueManager","handleEcpmByQuantity ecpm == "+ecpm+", adUnitId == "+adUnitId);
        float preTargetEcpm = UserValuePreferences.getInstance().getRecentFloat(adUnitId + UvKeys.TARGET_ECPM_KEY);
        Logger.log("OxUserValueManager","handleEcpmByQuantity preTargetEcpm == "+preTargetEcpm);
        String Periods = UserValuePreferences.getInstance().getQuantity();
        Logger.log("OxUserValueManager","getEcpmByQuantity Periods == "+Periods);
        int adCount = UserValuePreferences.getInstance().getInt(adUnitId + UvKeys.Q_COUNT_KEY);
        Logger.log("OxUserValueManager","getEcpmByQuantity adCount == "+adCount);
        // The check is 1-based: with a stored count of 4, the fifth eCPM is tested as 5.
        boolean isPeriod = isPeriodMatch(adCount + 1, Periods);
        Logger.log("OxUserValueManager","getEcpmByQuantity isPeriod == "+isPeriod);
        // On a period the listener gets true with zeros; otherwise it gets false, 1 and the eCPM
        // itself.
        if (isPeriod){
            listener.onEcpmUpdate(ecpm,adUnitId, true, 0, 0);
        }else {
            listener.onEcpmUpdate(ecpm,adUnitId, false, 1, ecpm);
        }
        UserValuePreferences.getInstance().addInt(adUnitId + UvKeys.Q_COUNT_KEY, 1);
    }

    public final boolean isPeriodMatch(int adCount, String valuePeriods) {
        // Accepts only comma-separated positive integers without leading zeros or spaces, such as
        // 1,3,5; lists like 0,2 and an empty string fail.
        String regex = "^(?!.*,\\b0+\\b)[1-9]\\d*(?:,[1-9]\\d*)*$";
        boolean isMatch = Pattern.compile(regex).matcher(valuePeriods).matches();
        if (!isMatch) {
            AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(),
                    UserValuePreferences.getInstance().getFunction(), "valuePeriods Error : " + valuePeriods);
            Logger.error("OxUserValueManager", "initDuration valuePeriods REGEX error");
            // A malformed list is reported and treated as no period, so handleEcpmByQuantity takes
            // the false branch.
            return false;
        } else {
            int[] periodArray = PeriodParser.parsePeriods(valuePeriods);
            if (periodArray.length == 0 || (periodArray.length == 1 && periodArray[0] == 0)) {
                AdEventTracker.trackUserValueError(UserValuePreferences.getInstance().getOrder(),
                        UserValuePreferences.getInstance().getFunction(), "valuePeriods Error : " + valuePeriods);
                Logger.error("OxUserValueManager", "initDuration valuePeriods periods length is zero or period length is one and the value is 0");
                return false;
            }

            // Listed counts match directly; past the second-to-last entry the last entry repeats as a step.
            // A single entry repeats from the start.
            boolean newUserPeriod = (periodArray.length == 1 || adCount == 0)
                    ? (adCount % periodArray[0] == 0)
                    : (PeriodParser.indexOf(Arrays.copyOfRange(periodArray, 0, periodArray.length - 1), adCount) < 0)
                    ? (adCount > periodArray[periodArray.length - 2]
                            ? ((adCount - periodArray[periodArray.length - 2]) % periodArray[periodArray.length - 1] == 0)
                            : false)
                    : true;

            // Traced on the array 1,3,5, counts 1 and 3 match and 2 and 5 do not; 8 and 13 match
            // because 8 minus 3 and 13 minus 3 are multiples of 5. For a single 5, counts 5, 10
            // and 15 match.
            return newUserPeriod;
        }
    }
}
