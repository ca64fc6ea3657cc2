/*
 * Counts how many times each ad unit id is reported and writes that count to Crashlytics as a
 * custom key named after the unit. Every report also refreshes the app's available-memory key
 * (RAM), the device's available-memory key (ROM) and the Firebase id key. The singleton is created
 * on first getInstance call under a class lock, and the constructor obtains the
 * FirebaseCrashlytics instance.
 */
package com.adsdk.android.ads.events;

import androidx.annotation.NonNull;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.util.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class OxFirebaseCrashlyticsManager {

    public FirebaseCrashlytics crashlytics;
    public static OxFirebaseCrashlyticsManager instance;
    /**
     * A raw map from ad unit id to Integer count with no synchronization of its own.
     */
    public final Map adUnitCounts = new HashMap();

    public final static String CUSTOM_KEY_RAM = "RAM";
    public final static String CUSTOM_KEY_ROM = "ROM";
    public final static String CUSTOM_KEY_FIREBASE_ID = "FirebaseId";

    public OxFirebaseCrashlyticsManager() {
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    public static synchronized OxFirebaseCrashlyticsManager getInstance() {
        if (instance == null) {
            instance = new OxFirebaseCrashlyticsManager();
        }
        return instance;
    }

    /**
     * The first call for an id stores and reports 1, and each later call adds one, so a third call
     * reports 3; a stored null count restarts at 1. The map is updated even when the Crashlytics
     * write fails, because setCrashlyticsKeys swallows its errors.
     */
    public void setAdUnitAdsMap(@NonNull String adUnitId) {
        if (adUnitCounts.containsKey(adUnitId)) {
            Integer count = (Integer) adUnitCounts.get(adUnitId);
            if (count != null) {
                count += 1;
                setCrashlyticsKeys(adUnitId, count);
                adUnitCounts.put(adUnitId, count);
                return;
            }
        }
        setCrashlyticsKeys(adUnitId, 1);
        adUnitCounts.put(adUnitId, 1);
    }

    /**
     * Besides the per-unit count, each call rewrites the RAM, ROM and FirebaseId keys, so those
     * keys reflect the most recent report; any Throwable is printed and swallowed.
     */
    public final void setCrashlyticsKeys(String key, int value) {
        try {
            AdLog.logDebug("setCrashlyticsCustomKey adUnitId : " + key + ", count : " + value);
            crashlytics.setCustomKey(key, value);
            crashlytics.setCustomKey(CUSTOM_KEY_RAM, AppUtils.getAppAvailableMemory());
            crashlytics.setCustomKey(CUSTOM_KEY_ROM, AppUtils.getDeviceAvailableMemory());
            String firebaseId = OxFirebaseEventTracker.getInstance().getFirebaseId();
            AdLog.logDebug("firebaseId : " + firebaseId);
            crashlytics.setCustomKey(CUSTOM_KEY_FIREBASE_ID, OxFirebaseEventTracker.getInstance().getFirebaseId());
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
