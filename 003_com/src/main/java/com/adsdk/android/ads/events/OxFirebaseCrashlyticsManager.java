/*
 * Counts how many times each ad unit id is passed in. It records that count as a Crashlytics
 * custom key, along with available app and device memory and the Firebase id, so crash reports
 * carry this context. The counters live in a concurrent map keyed by ad unit id, and a single
 * instance is created lazily under a lock.
 */
package com.adsdk.android.ads.events;

import androidx.annotation.NonNull;

import com.adsdk.core.Logger;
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
     * Holds one counter per ad unit id. This class only adds entries, so a count keeps growing for
     * the life of the instance.
     */
    public final ConcurrentHashMap<String, AtomicInteger> adUnitCounts = new ConcurrentHashMap<>();
    public final FirebaseCrashlytics crashlytics;

    /**
     * Return this instance of  OxFirebaseCrashlyticsManager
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

    /**
     * Update and report the current ad count for a specific ad unit
     * to Firebase Crashlytics as a custom key-value pair.
     *
     * @param adUnitId The identifier of the ad unit whose ad count should be updated.
     */
    public void setAdUnitAdsMap(@NonNull String adUnitId) {
        AtomicInteger counter = adUnitCounts.get(adUnitId);

        if (counter == null) {
            counter = new AtomicInteger(0);
            // putIfAbsent settles a race in which two threads both found no counter: the losing
            // thread takes the winner's counter, so no increment is lost. For example, the first
            // call for an id stores 0 and then increments it to 1.
            AtomicInteger existing = adUnitCounts.putIfAbsent(adUnitId, counter);
            if (existing != null) {
                counter = existing;
            }
        }

        int count = counter.incrementAndGet();
        setCustomKeys(adUnitId, count);
    }

    public final void setCustomKeys(String adUnitId, int count)  {
        try {

            Logger.debug("setCrashlyticsCustomKey adUnitId : " + adUnitId + ", count : " + count);

            crashlytics.setCustomKey(adUnitId, count);

            crashlytics.setCustomKey(CUSTOM_KEY_RAM, AppUtils.getAppAvailableMemory());

            crashlytics.setCustomKey(CUSTOM_KEY_ROM, AppUtils.getDeviceAvailableMemory());

            String firebaseId = OxFirebaseEventTracker.getInstance().getFirebaseId();
            Logger.debug("firebaseId : " + firebaseId);

            // getFirebaseId returns an empty string when it fails, so this key is still set.
            crashlytics.setCustomKey(CUSTOM_KEY_FIREBASE_ID, OxFirebaseEventTracker.getInstance().getFirebaseId());
        }catch (Throwable throwable){
            Logger.debug("setCrashlyticsCustomKey error : " + throwable.getMessage());
        }
    }
}
