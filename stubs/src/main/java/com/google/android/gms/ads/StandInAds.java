// Helper of the Google Mobile Ads stand-in, written for this project; not part of the real SDK.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.UUID;

/** Shared behaviour of the stand-in ads: main-looper posting, load outcome, response info, revenue. */
public final class StandInAds {
    public static final String DOMAIN = "com.google.android.gms.ads";
    /** Load error code for a request without an ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    /** Show error code for an ad shown a second time. */
    public static final int ERROR_CODE_AD_REUSED = 1;
    /** Show error code for a show without an Activity. */
    public static final int ERROR_CODE_NO_ACTIVITY = 4;

    private StandInAds() {
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The error a load of this ad unit id ends with, or null when it fills. */
    public static LoadAdError loadErrorFor(String adUnitId) {
        if (adUnitId == null || adUnitId.isEmpty()) {
            return new LoadAdError(ERROR_CODE_INVALID_REQUEST, "Ad unit id is empty.", DOMAIN, null);
        }
        return MobileAds.loadErrorToReport;
    }

    /** Response info of an ad filled for this ad unit id; the ad unit id is in its extras. */
    public static ResponseInfo newResponseInfo(String adUnitId) {
        Bundle extras = new Bundle();
        extras.putString("ad_unit_id", adUnitId);
        return new ResponseInfo(UUID.randomUUID().toString(), MobileAds.fillAdapterClassName, extras, new ArrayList<>());
    }
}
