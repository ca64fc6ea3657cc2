// Stand-in for Firebase Crashlytics' FirebaseCrashlytics, written for this project from how its code calls it; not the real SDK.
package com.google.firebase.crashlytics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Records custom keys in memory so tests can read them. */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    /** Test switch: when set, every setCustomKey throws it. */
    public static volatile RuntimeException failureToThrow;

    private final Map<String, Object> customKeys = Collections.synchronizedMap(new LinkedHashMap<>());

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** The keys set so far (live and modifiable, so tests may clear it). */
    public Map<String, Object> getCustomKeys() {
        return customKeys;
    }

    public void setCustomKey(String key, String value) {
        put(key, value);
    }

    public void setCustomKey(String key, boolean value) {
        put(key, value);
    }

    public void setCustomKey(String key, int value) {
        put(key, value);
    }

    public void setCustomKey(String key, long value) {
        put(key, value);
    }

    public void setCustomKey(String key, float value) {
        put(key, value);
    }

    public void setCustomKey(String key, double value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        RuntimeException failure = failureToThrow;
        if (failure != null) {
            throw failure;
        }
        // Keys are only kept in this map, with no limit on how many there are; real Crashlytics
        // keeps at most 64 and sends them with crash reports.
        customKeys.put(key, value);
    }
}
