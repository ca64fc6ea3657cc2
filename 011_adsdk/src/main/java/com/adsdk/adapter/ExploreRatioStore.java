/*
 * Persists one float explore ratio per placement and price key in a private SharedPreferences file
 * opened through the SDK manager's context. Reads return -1 when the entry, the context or either
 * name is missing.
 */
package com.adsdk.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;

/**
 * Latest explore-ratio stored per (placement, priceKey).
 */
public abstract class ExploreRatioStore {

    private static final String PREF_NAME = "prilaren_dynamic_explore_ratio";

    public static void putRatio(@Nullable String placement, @Nullable String priceKey, float ratio) {
        SharedPreferences prefs = getPrefs();
        // An empty or null placement or price key makes the write a silent no-op, matching the -1
        // that getRatio returns for them.
        if (prefs == null || TextUtils.isEmpty(placement) || TextUtils.isEmpty(priceKey)) {
            return;
        }
        // apply writes to disk asynchronously, but a getRatio right after still sees the value
        // through the in-memory preferences.
        prefs.edit().putFloat(buildKey(placement, priceKey), ratio).apply();
    }

    public static float getRatio(@Nullable String placement, @Nullable String priceKey) {
        SharedPreferences prefs = getPrefs();
        if (prefs == null || TextUtils.isEmpty(placement) || TextUtils.isEmpty(priceKey)) {
            return -1f;
        }
        return prefs.getFloat(buildKey(placement, priceKey), -1f);
    }

    @Nullable
    public static SharedPreferences getPrefs() {
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    @NonNull
    public static String buildKey(@NonNull String placement, @NonNull String priceKey) {
        // Example: placement "home" and priceKey "p1" give the key "home#p1".
        return placement + "#" + priceKey;
    }
}
