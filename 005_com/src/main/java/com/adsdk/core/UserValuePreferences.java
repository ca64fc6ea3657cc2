/*
 * Holds user-value settings and counters in the ox_user_value_key_values SharedPreferences file,
 * with in-memory copies. initialize has to run with a context first: it opens the file, loads the
 * settings fields and records the first init time. Until then most writers return early because
 * prefs is null. The string settings are write-once, so a stored non-empty value is never
 * replaced. Float and int values are read through floatCache and intCache, which mirror the stored
 * values after the first read of each key.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class UserValuePreferences {
    public static volatile UserValuePreferences instance;

    public SharedPreferences prefs;
    /**
     * Milliseconds of the first initialize ever, loaded from first_init; 0 means none has been
     * recorded.
     */
    public long firstInitTime = 0L;
    /**
     * Values written by putRecentFloat, checked before the general float cache.
     */
    public final Map<String, Float> recentFloats = new HashMap<>();

    public String order;
    public String orderVersion;
    public String function;
    /**
     * Defaults to 1, so eCPMs are unscaled until a factor is stored.
     */
    public float factor = 1.0F;
    public String duration;
    public String quantity;
    public String summary;
    public boolean loaded;
    /**
     * Caches of float and int values by key; once a key is cached, reads no longer touch prefs.
     */
    public final Map<String, Float> floatCache = new HashMap<>();
    public final Map<String, Integer> intCache = new HashMap<>();

    // thread-safe singleton
    public static UserValuePreferences getInstance() {
        if (instance == null) {
            synchronized (UserValuePreferences.class) {
                if (instance == null) {
                    instance = new UserValuePreferences();
                }
            }
        }
        return instance;
    }

    public final void loadFromPrefs() {
        this.order = prefs.getString("uv_order", "");
        this.orderVersion = prefs.getString("uv_order_version", "");
        this.function = prefs.getString("uv_function", "");
        this.factor = prefs.getFloat("uv_factor", 1.0F);
        this.firstInitTime = prefs.getLong("first_init", 0L);
        this.duration = prefs.getString("uv_duration", "");
        this.quantity = prefs.getString("uv_quantity", "");
        this.summary = prefs.getString("uv_summary", "");
    }

    /**
     * Synchronized and guarded by loaded, so the file is opened and read only once; later calls
     * with other contexts do nothing.
     */
    public synchronized void initialize(Context context) {
        Logger.log("OxUserValueManager", "OxUserValuePreferenceManager initialize");
        if (!loaded) {
            prefs = context.getSharedPreferences("ox_user_value_key_values", Context.MODE_PRIVATE);
            loadFromPrefs();
            this.setFirstInitTime(System.currentTimeMillis());
            loaded = true;
        }
    }

    public void putRecentFloat(String key, float value) {
        if (prefs == null) return;
        recentFloats.put(key, value);
        prefs.edit().putFloat(key, value).apply();
    }

    public float getRecentFloat(String key) {
        if (recentFloats.containsKey(key)) {
            Float value = recentFloats.get(key);
            return value == null ? 0.0F : value;
        }
        return getFloat(key);
    }

    public void setFirstInitTime(long time) {
        // Stores the time only when none was recorded before, so a loaded nonzero value is kept
        // across launches.
        if (this.firstInitTime != time && prefs != null) {
            if (this.firstInitTime == 0L) {
                this.firstInitTime = time;
                prefs.edit().putLong("first_init", time).apply();
            }
        }
    }

    public long getFirstInitTime() {
        return firstInitTime;
    }

    public void setDuration(String periods) {
        // Write-once rule: the value is stored only when nothing is held yet and the new one is
        // non-empty. Quantity, summary, function and order follow the same rule.
        if (prefs != null && TextUtils.isEmpty(duration) && !TextUtils.isEmpty(periods)) {
            this.duration = periods;
            prefs.edit().putString("uv_duration", periods).apply();
        }
    }

    public String getDuration() {
        return this.duration;
    }

    public void setQuantity(String periods) {
        if (prefs != null && TextUtils.isEmpty(quantity) && !TextUtils.isEmpty(periods)) {
            this.quantity = periods;
            prefs.edit().putString("uv_quantity", periods).apply();
        }
    }

    public String getQuantity() {
        return this.quantity;
    }

    public void setSummary(String summary) {
        if (prefs != null && TextUtils.isEmpty(this.summary) && !TextUtils.isEmpty(summary)) {
            this.summary = summary;
            prefs.edit().putString("uv_summary", summary).apply();
        }
    }

    public String getSummary() {
        return this.summary;
    }

    public void setFunction(String function) {
        if (prefs != null && TextUtils.isEmpty(this.function) && !TextUtils.isEmpty(function)) {
            this.function = function;
            prefs.edit().putString("uv_function", function).apply();
        }
    }

    public String getFunction() {
        return this.function;
    }

    public void setOrder(String order) {
        if (prefs != null && TextUtils.isEmpty(this.order) && !TextUtils.isEmpty(order)) {
            // Expects version:order, so "2:A" stores orderVersion "2" and order "A"; input that
            // does not split into exactly two parts is dropped.
            String[] split = order.split(":");
            if (split.length != 2) {
                return;
            }

            this.orderVersion = split[0];
            this.order = split[1];
            prefs.edit().putString("uv_order_version", split[0]).apply();
            prefs.edit().putString("uv_order", split[1]).apply();
        }
    }

    public String getOrder() {
        return this.order;
    }

    public String getOrderVersion() {
        return this.orderVersion;
    }

    public void setFactor(float factor) {
        // Unlike the other settings, the factor can be replaced at any time; only zero is ignored,
        // so a negative factor is stored.
        if (prefs != null && factor != 0.0F) {
            this.factor = factor;
            prefs.edit().putFloat("uv_factor", factor).apply();
        }
    }

    public float getFactor() {
        return this.factor;
    }

    /**
     * The cache is updated even without prefs, so the value can still be read from memory.
     */
    public void putFloat2(String key, float value) {
        floatCache.put(key, value);
        if (prefs == null) return;
        prefs.edit().putFloat(key, value).apply();
    }

    /**
     * Stores the sum in prefs, then adds the same amount to the cache. Because getFloat has just
     * cached the old total, both end up equal: 1.5 stored plus 2.0 gives 3.5 in each.
     */
    public void addFloat(String key, float value) {
        prefs.edit().putFloat(key, value + getFloat(key)).apply();
        accumulateFloat(key, value);
    }

    /**
     * Reads the cache first; on a miss it reads the stored value, default 0, and caches it.
     */
    public float getFloat(String key) {
        float val = 0.0F;
        if (floatCache.containsKey(key)) {
            Float cached = floatCache.get(key);
            if (cached != null) val = cached;
        } else {
            val = prefs.getFloat(key, 0.0F);
            floatCache.put(key, val);
        }
        return val;
    }

    public void putInt2(String key, int value) {
        intCache.put(key, value);
        if (prefs == null) return;
        prefs.edit().putInt(key, value).apply();
    }

    /**
     * Works like addFloat for ints, except that without prefs the write is skipped and only the
     * cache grows.
     */
    public void addInt(String key, int value) {
        if (prefs != null) prefs.edit().putInt(key, value + getInt(key)).apply();
        accumulateInt(key, value);
    }

    public int getInt(String key) {
        int val = 0;
        if (intCache.containsKey(key)) {
            Integer cached = intCache.get(key);
            if (cached != null) val = cached;
        } else {
            val = prefs.getInt(key, 0);
            intCache.put(key, val);
        }
        return val;
    }

    /**
     * Writes straight to prefs with no cache; before initialize it does nothing.
     */
    public void putString2(String key, String value) {
        if (prefs == null) return;
        prefs.edit().putString(key, value).apply();
    }

    // ===== 내부 캐시 유틸 =====

    public void accumulateFloat(String key, float value) {
        if (floatCache.containsKey(key)) {
            Float cached = floatCache.get(key);
            if (cached != null) floatCache.put(key, cached + value);
        } else {
            floatCache.put(key, value);
        }
    }

    public void accumulateInt(String key, int value) {
        if (intCache.containsKey(key)) {
            Integer cached = intCache.get(key);
            if (cached != null) intCache.put(key, cached + value);
        } else {
            intCache.put(key, value);
        }
    }

    /**
     * Reads straight from prefs with no cache; putBoolean2 writes the per-unit default-segment
     * flags that this reads.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public void putBoolean2(String key, boolean value) {
        if (prefs == null) return;
        prefs.edit().putBoolean(key, value).apply();
    }
}
