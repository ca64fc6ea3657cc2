/*
 * Counts calls per ad unit name and copies each new count into Firebase Crashlytics custom keys,
 * together with memory figures and the Firebase id. setAdUnitAdsMap increments a thread-safe
 * counter and passes the new value to updateCustomKeys, which writes all four keys. The
 * Crashlytics handle is taken once, in the constructor.
 */
package com.adsdk.android.ads.events;

import androidx.annotation.NonNull;

import com.adsdk.core.AdLog;
import com.adsdk.android.ads.util.AppUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class OxFirebaseCrashlyticsManager {

    public static final String CUSTOM_KEY_RAM = "RAM";
    public static final String CUSTOM_KEY_ROM = "ROM";
    public static final String CUSTOM_KEY_FIREBASE_ID = "FirebaseId";

    public static OxFirebaseCrashlyticsManager instance;
    /**
     * Holds one counter per ad unit name. Entries are added but never removed.
     */
    public final ConcurrentHashMap<String, AtomicInteger> adUnitAdsCounts = new ConcurrentHashMap<>();
    public final FirebaseCrashlytics crashlytics;
    /**
     * The whole method is synchronized, so at most one instance is created even when first calls
     * happen at the same time.
     */
    public static synchronized OxFirebaseCrashlyticsManager getInstance() {
        if (instance == null) {
            instance = new OxFirebaseCrashlyticsManager();
        }
        return instance;
    }
    public OxFirebaseCrashlyticsManager() {
        crashlytics = FirebaseCrashlytics.getInstance();
    }

    public void setAdUnitAdsMap(@NonNull String adUnitName) {
        AtomicInteger count = adUnitAdsCounts.get(adUnitName);
        // putIfAbsent settles a race without losing increments. For example, two threads both see
        // null and each creates a zero counter, but only one is stored. Both then increment that
        // stored counter, so the count reaches 2.
        if (count == null) {
            count = new AtomicInteger(0);
            AtomicInteger existingCount = adUnitAdsCounts.putIfAbsent(adUnitName, count);
            if (existingCount != null) {
                count = existingCount;
            }
        }
        int newCount = count.incrementAndGet();
        updateCustomKeys(adUnitName, newCount);
    }

    public final void updateCustomKeys(String adUnitName, int newCount) {
        try {
            AdLog.debug("setCrashlyticsCustomKey adUnitId : " + adUnitName + ", count : " + newCount);
            // The ad unit name itself is used as the custom key, so each unit appears as its own
            // key holding its latest count.
            crashlytics.setCustomKey(adUnitName, newCount);
            crashlytics.setCustomKey(CUSTOM_KEY_RAM, AppUtils.getAppAvailableMemory());
            crashlytics.setCustomKey(CUSTOM_KEY_ROM, AppUtils.getDeviceAvailableMemory());
            String id = OxFirebaseEventTracker.getInstance().getFirebaseId();
            AdLog.debug("firebaseId : " + id);
            crashlytics.setCustomKey(CUSTOM_KEY_FIREBASE_ID, OxFirebaseEventTracker.getInstance().getFirebaseId());
        } catch (Throwable e) {
            // Any failure here is logged at debug level only, so no custom key error reaches the
            // ad flow.
            AdLog.debug("setCrashlyticsCustomKey error : " + e.getMessage());
        }
    }
}
