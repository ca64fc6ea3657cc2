/*
 * Singleton that keeps user-value settings and running counters in a private preferences file,
 * mirrored in fields and in-memory maps. initialize must run first: it opens the file, loads the
 * saved settings and records the first-init time once. Each string setting is write-once, meaning
 * a setter stores a non-empty value only while the current one is empty. Counters are read through
 * caches that load from preferences on first access. The add methods write the new total to
 * preferences and then update the cache.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 用户价值存储
 */
public class UserValueStore {
    public static volatile UserValueStore instance;
    /**
     * Guards initialize, so repeated calls keep the first preferences object and loaded values.
     */
    public boolean initialized;

    // SharedPreferences引用
    public SharedPreferences prefs;

    // 基本配置值
    public long firstInit = 0;
    public String order;
    public String orderVersion;
    public String function;
    /**
     * Stays 1.0 until a non-zero factor is set or loaded.
     */
    public float factor = 1.0f;
    public String duration;
    public String quantity;
    public String summary;

    // 缓存映射
    public final Map cachedFloats = new HashMap<>();
    /**
     * Counter caches; a key missing here is loaded from preferences on its first read.
     */
    public final Map floatCounts = new HashMap<>();
    public final Map intCounts = new HashMap<>();

    public static UserValueStore getInstance() {
        if (instance == null) {
            synchronized (UserValueStore.class) {
                if (instance == null) {
                    instance = new UserValueStore();
                }
            }
        }
        return instance;
    }

    /**
     * Needs prefs to be open; initialize calls it right after opening the file.
     */
    public final void loadPreferences() {
        order = prefs.getString("uv_order", "");
        orderVersion = prefs.getString("uv_order_version", "");
        function = prefs.getString("uv_function", "");
        factor = prefs.getFloat("uv_factor", 1.0f);
        firstInit = prefs.getLong("first_init", 0);
        duration = prefs.getString("uv_duration", "");
        quantity = prefs.getString("uv_quantity", "");
        summary = prefs.getString("uv_summary", "");
    }

    public synchronized void initialize(Context context) {
        Logger.debug("OxUserValueManager","OxUserValuePreferenceManager initialize");
        // Returns before touching preferences on any later call, though the log line still prints
        // each time.
        if (initialized) return;
        prefs = context.getSharedPreferences("ox_user_value_key_values", Context.MODE_PRIVATE);
        loadPreferences();
        // setFirstInit keeps a first_init value already loaded from disk, so only the time of the
        // very first initialize is saved.
        setFirstInit(System.currentTimeMillis());
        initialized = true;
    }

    public void putCachedFloat(String key, float value) {
        // Before initialize, nothing is cached or saved.
        if (prefs == null) {
            return;
        }
        cachedFloats.put(key, value);
        prefs.edit().putFloat(key, value).apply();
    }

    public Float getCachedFloat(String key) {
        if (cachedFloats.containsKey(key)) {
            Float value = (Float) cachedFloats.get(key);
            return value != null ? value : 0.0f;
        } else {
            // A key never written here falls back to the counter cache, which may load it from
            // preferences. Both paths use the same file and key, so a value saved by
            // putCachedFloat is found there too.
            return this.getFloatCount(key);
        }
    }

    public void setFirstInit(long timestamp) {
        // Writes only while firstInit is 0. For example, if initialize loads 5000, a later
        // setFirstInit(9000) changes nothing.
        if (firstInit != timestamp && prefs != null) {
            if (firstInit == 0) {
                firstInit = timestamp;
                prefs.edit().putLong("first_init", timestamp).apply();
            }
        }
    }

    public long getFirstInit() {
        return firstInit;
    }

    public void setDuration(String value) {
        // With duration empty, setDuration("7") stores "7"; a later setDuration("14") is ignored,
        // as is any empty value.
        if (prefs != null && TextUtils.isEmpty(duration) && !TextUtils.isEmpty(value)) {
            duration = value;
            prefs.edit().putString("uv_duration", value).apply();
        }
    }

    public String getDuration() {
        return duration;
    }

    public void setQuantity(String value) {
        if (prefs != null  && TextUtils.isEmpty(quantity) && !TextUtils.isEmpty(value)) {
            quantity = value;
            prefs.edit().putString("uv_quantity", value).apply();
        }
    }

    public String getQuantity() {
        return quantity;
    }

    public void setSummary(String value) {
        if (prefs != null && TextUtils.isEmpty(summary) && !TextUtils.isEmpty(value)) {
            summary = value;
            prefs.edit().putString("uv_summary", value).apply();
        }
    }

    public String getSummary() {
        return summary;
    }

    /**
     * Same write-once rule; UserValueManager reads this value to pick its handler.
     */
    public void setFunction(String value) {
        if (prefs != null && TextUtils.isEmpty(function) && !TextUtils.isEmpty(value)) {
            function = value;
            prefs.edit().putString("uv_function", value).apply();
        }
    }

    public String getFunction() {
        return function;
    }

    public void setOrder(String value) {
        if (prefs != null && TextUtils.isEmpty(order) && !TextUtils.isEmpty(value)) {
            order = value;
            prefs.edit().putString("uv_order", value).apply();
        }
    }

    public void setOrderVersion(String value) {
        if (prefs != null && TextUtils.isEmpty(orderVersion) && !TextUtils.isEmpty(value)) {
            orderVersion = value;
            prefs.edit().putString("uv_order_version", value).apply();
        }
    }

    public String getOrder() {
        return order;
    }

    public void setFactor(float value) {
        // Zero is rejected; unlike the string settings, the factor can be overwritten by any
        // non-zero value.
        if (prefs != null && value != 0) {
            factor = value;
            prefs.edit().putFloat("uv_factor", value).apply();
        }
    }

    public float getFactor() {
        return factor;
    }

    public void putFloatCount(String key, float value) {
        // The cache is updated even before initialize; only the preferences write is skipped.
        floatCounts.put(key, value);
        if (prefs == null) {
            return;
        }
        prefs.edit().putFloat(key, value).apply();
    }

    public void addFloat(String key, float delta) {
        // Reads the current total through getFloatCount, which fills the cache if needed, then
        // saves total plus delta and adds delta to the cache. With 2.0 stored and a delta of 0.5,
        // both end at 2.5.
        prefs.edit().putFloat(key, delta + this.getFloatCount(key)).apply();
        accumulateFloat(key, delta);
    }

    public float getFloatCount(String key) {
        float value = 0.0f;
        if (floatCounts.containsKey(key)) {
            Float cached = (Float) floatCounts.get(key);
            if (cached != null) {
                value = cached;
            }
        } else {
            // The first read of a key loads it from preferences and caches it, so later reads skip
            // the file; this path needs prefs to be open.
            value = prefs.getFloat(key, 0.0f);
            floatCounts.put(key, value);
        }
        return value;
    }

    public void putIntCount(String key, int value) {
        intCounts.put(key, value);
        if (prefs == null) {
            return;
        }
        prefs.edit().putInt(key, value).apply();
    }

    public void addInt(String key, int delta) {
        // The preferences write is skipped before initialize, but the cache is still adjusted.
        if (prefs != null) {
            prefs.edit().putInt(key, delta + this.getIntCount(key)).apply();
        }
        accumulateInt(key, delta);
    }

    public int getIntCount(String key) {
        int value = 0;
        if (intCounts.containsKey(key)) {
            Integer cached = (Integer) intCounts.get(key);
            if (cached != null) {
                value = cached;
            }
        } else {
            value = prefs.getInt(key, 0);
            intCounts.put(key, value);
        }
        return value;
    }

    public void accumulateFloat(String key, float delta) {
        // A key absent from the cache starts at delta; a key present with a null value is left
        // unchanged.
        if (floatCounts.containsKey(key)) {
            Float current = (Float) floatCounts.get(key);
            if (current != null) {
                floatCounts.put(key, current + delta);
            }
        } else {
            floatCounts.put(key, delta);
        }
    }

    public void accumulateInt(String key, int delta) {
        if (intCounts.containsKey(key)) {
            Integer current = (Integer) intCounts.get(key);
            if (current != null) {
                intCounts.put(key, current + delta);
            }
        } else {
            intCounts.put(key, delta);
        }

    }
}
