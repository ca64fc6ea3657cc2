/*
 * Caches user-value settings in memory and persists them in a private SharedPreferences file.
 * initialize must run once before the getters that read prefs directly; it loads stored values and
 * records the first initialization time. Most string setters are write-once: after a non-empty
 * value is stored, later values are ignored, so the first configuration persists across launches.
 */
package com.adsdk.admob;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adsdk.core.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 *  SharedPreferences
 */

public class UserValuePreferences {
    public long firstInitTime = 0;
    public SharedPreferences prefs;
    public final Map<String, Integer> segmentCache = new HashMap<>();
    public String order;
    public String orderVersion;
    public String function;
    /**
     * Defaults to 1, both here and when nothing is stored.
     */
    public float factor = 1;
    public String duration;
    public String quantity;
    public String summary;
    public final Map<String, Integer> pendingValues = new HashMap<>();
    public final Map<String, Integer> intCache = new HashMap<>();
    public boolean initialized = false;

    public static volatile UserValuePreferences instance;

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

    public final void loadPreferences() {
        order = prefs.getString("uv_order", "");
        orderVersion = prefs.getString("uv_order_version", "");
        function = prefs.getString("uv_function", "");
        factor = prefs.getFloat("uv_factor", 1);
        firstInitTime = prefs.getLong("first_init", 0);
        duration = prefs.getString("uv_duration", "");
        quantity = prefs.getString("uv_quantity", "");
        summary = prefs.getString("uv_summary", "");
    }

    /**
     * Synchronized and guarded by initialized, so preferences load once even with concurrent
     * callers; later contexts are ignored.
     */
    public synchronized void initialize(Context context) {
        Logger.log("OxUserValueManager", "OxUserValuePreferenceManager initialize");
        if (initialized) {
            return;
        }
        prefs = context.getSharedPreferences("ox_user_value_key_values", android.content.Context.MODE_PRIVATE);
        loadPreferences();
        // Runs after loadPreferences, so a stored first_init is seen and kept; only the very first
        // launch stores the current time.
        setFirstInitTime(System.currentTimeMillis());
        initialized = true;
    }

    /**
     * segmentCache is consulted first; otherwise the value comes from the preferences int stored
     * under the unit id, or 0 when absent.
     */
    public int getSegment(String adUnitID) {
        if (segmentCache.containsKey(adUnitID)) {
            Integer value = segmentCache.get(adUnitID);
            return value != null ? value : 0;
        } else {
            return getCachedInt(adUnitID);
        }
    }

    public void setFirstInitTime(long initTime) {
        // Without prefs nothing is recorded, and a nonzero time already set is never overwritten.
        if (firstInitTime == initTime || prefs == null) {
            return;
        }
        if (firstInitTime == 0) {
            firstInitTime = initTime;
            prefs.edit().putLong("first_init", firstInitTime).apply();
        }
    }

    public long getFirstInitTime() {
        return firstInitTime;
    }

    public void setDuration(String duration) {
        // Write-once: ignored without prefs, when a duration is already held, or when the new one
        // is empty. Quantity, summary and function follow the same rule.
        if (prefs == null || !TextUtils.isEmpty(this.duration) || TextUtils.isEmpty(duration)) {
            return;
        }
        this.duration = duration;
        prefs.edit().putString("uv_duration", duration).apply();
    }

    public String getDuration() {
        return duration;
    }

    public void setQuantity(String quantity) {
        if (prefs == null || !TextUtils.isEmpty(this.quantity) || TextUtils.isEmpty(quantity)) {
            return;
        }
        this.quantity = quantity;
        prefs.edit().putString("uv_quantity", quantity).apply();
    }

    public void setSummary(String summary) {
        if (prefs == null || !TextUtils.isEmpty(this.summary) || TextUtils.isEmpty(summary)) {
            return;
        }
        this.summary = summary;
        prefs.edit().putString("uv_summary", summary).apply();
    }

    public void setFunction(String function) {
        if (prefs == null || !TextUtils.isEmpty(this.function) || TextUtils.isEmpty(function)) {
            return;
        }
        this.function = function;
        prefs.edit().putString("uv_function", function).apply();
    }

    public String getFunction() {
        return function;
    }

    public void setOrderAndVersion(String newValue) {
        if (prefs == null || !TextUtils.isEmpty(order) || TextUtils.isEmpty(newValue)) {
            return;
        }
        // Requires exactly one colon: "v2:abc" stores version v2 and order abc, while "abc" or
        // "a:b:c" stores nothing. Once an order is held, further calls are ignored.
        String[] parts = newValue.split(":");
        if (parts.length != 2) {
            return;
        }
        orderVersion = parts[0];
        order = parts[1];
        // Two separate edits are applied, and the in-memory fields are updated before either.
        prefs.edit().putString("uv_order_version", parts[0]).apply();
        prefs.edit().putString("uv_order", parts[1]).apply();
    }

    public String getOrder() {
        return order;
    }

    public String getOrderVersion() {
        return orderVersion;
    }

    public void setFactor(float factor) {
        // Unlike the string setters, the factor may be replaced any number of times; only 0 is
        // ignored.
        if (prefs == null || factor == 0) {
            return;
        }
        this.factor = factor;
        prefs.edit().putFloat("uv_factor", factor).apply();
    }

    public int getCachedInt(String key) {
        int value;
        if (intCache.containsKey(key)) {
            Integer cached = intCache.get(key);
            value = cached != null ? cached : 0;
        } else {
            // Requires initialize to have run, since prefs is null before it. The first read of
            // each key is cached, including a missing key as 0, so later changes in the file are
            // not seen.
            value = prefs.getInt(key, 0);
            intCache.put(key, value);
        }
        return value;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        // Also requires initialize, and the result is not cached.
        return prefs.getBoolean(key, defaultValue);
    }

}
