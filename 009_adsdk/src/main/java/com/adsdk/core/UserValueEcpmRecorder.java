package com.adsdk.core;

public class UserValueEcpmRecorder implements EcpmListener {

    @Override
    public void onEcpmRecorded(float adEcpm, String recordKey, boolean autoFlush, int incrementCount, float incrementSum) {
        AdLog.debug("OxUserValueManager", "getEcpm ecpm == " + adEcpm + ", adUnitId == " + recordKey + ", isPeriod == " + autoFlush + ", newCount == " + incrementCount + ", newEcpm == " + incrementSum);

        // On flush, the previous totals plus this sample give the saved average, e.g. (30 + 6) /
        // (2 + 1) = 12. The totals then restart from the passed count and sum.
        if (autoFlush) {
            int preAdCount = UserValueStore.getInstance().getIntCount(recordKey + UserValueKeys.countKey);
            float preAdSumEcpm = UserValueStore.getInstance().getFloatCount(recordKey + UserValueKeys.ecpmKey);
            AdLog.debug("OxUserValueManager", "getEcpm preAdCount == " + preAdCount + ", preAdSumEcpm == " + preAdSumEcpm);

            float targetAdUnitSegmentEcpm = (preAdSumEcpm + adEcpm) / (preAdCount + 1);
            AdLog.debug("OxUserValueManager", "getEcpm targetEcpm == " + targetAdUnitSegmentEcpm);

            UserValueManager2.getInstance().saveUserValue(recordKey, targetAdUnitSegmentEcpm);

            UserValueStore.getInstance().putFloatCount(recordKey + UserValueKeys.ecpmKey, incrementSum);
            UserValueStore.getInstance().putIntCount(recordKey + UserValueKeys.countKey, incrementCount);
        } else {
            // Without a flush, the sample is only added to the totals and no average is saved.
            UserValueStore.getInstance().addFloat(recordKey + UserValueKeys.ecpmKey, incrementSum);
            UserValueStore.getInstance().addInt(recordKey + UserValueKeys.countKey, incrementCount);
        }
    }
}
