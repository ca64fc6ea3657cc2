/*
 * Keeps a running count and eCPM sum per record key in UserValueStore, under the key plus the
 * SuffixKeys suffixes. A flush turns the stored totals plus the current sample into an average for
 * UserValueTracker, then overwrites the totals. Any other update only adds the increments.
 */
package com.adsdk.core;

public class AverageUserValueHandler implements EcpmCallback {

    @Override
    public void onEcpmUpdated(float adEcpm, String recordKey, boolean autoFlush, int incrementCount, float incrementSum) {
        Logger.debug("OxUserValueManager", "getEcpm ecpm == " + adEcpm + ", adUnitId == " + recordKey + ", isPeriod == " + autoFlush + ", newCount == " + incrementCount + ", newEcpm == " + incrementSum);

        // On flush, the previous totals plus this sample give the saved average, e.g. (30 + 6) /
        // (2 + 1) = 12. The totals then restart from the passed count and sum.
        if (autoFlush) {
            // These are read before the overwrites below, because those writes replace the very
            // totals this average needs.
            int preAdCount = UserValueStore.getInstance().getIntCount(recordKey + SuffixKeys.countKey);
            float preAdSumEcpm = UserValueStore.getInstance().getFloatCount(recordKey + SuffixKeys.ecpmKey);
            Logger.debug("OxUserValueManager", "getEcpm preAdCount == " + preAdCount + ", preAdSumEcpm == " + preAdSumEcpm);

            // With no stored totals (count 0, sum 0) this is adEcpm / 1, so the first flush saves
            // the sample itself.
            float targetAdUnitSegmentEcpm = (preAdSumEcpm + adEcpm) / (preAdCount + 1);
            Logger.debug("OxUserValueManager", "getEcpm targetEcpm == " + targetAdUnitSegmentEcpm);

            UserValueTracker.getInstance().saveUserValue(recordKey, targetAdUnitSegmentEcpm);

            UserValueStore.getInstance().putFloatCount(recordKey + SuffixKeys.ecpmKey, incrementSum);
            UserValueStore.getInstance().putIntCount(recordKey + SuffixKeys.countKey, incrementCount);
        } else {
            // Without a flush, the sample is only added to the totals and no average is saved.
            UserValueStore.getInstance().addFloat(recordKey + SuffixKeys.ecpmKey, incrementSum);
            UserValueStore.getInstance().addInt(recordKey + SuffixKeys.countKey, incrementCount);
        }
    }
}
