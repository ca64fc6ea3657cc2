/*
 * Lazily created singleton giving access to one preferences file through the context held in
 * AdSdkConfig. getInstance uses double-checked locking on volatile fields. The constructor opens
 * the file only if that context is already set. Otherwise prefs and editor stay null, and the
 * cached instance keeps them null. The game level is cached in memory and written through when it
 * changes.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.config.AdSdkConfig;

/**
 * Wrapper over the "PrilaRen_common_key_values" preferences file.
 */
public class SharedPrefs {
    public static volatile SharedPrefs instance = null;
    public static volatile SharedPreferences.Editor editor = null;

    public SharedPreferences prefs;
    public int gameLevel = 0;

    public SharedPrefs() {
        if (AdSdkConfig.context == null) return;
        prefs = AdSdkConfig.context.getSharedPreferences("PrilaRen_common_key_values", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static SharedPrefs getInstance() {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                if (instance == null) {
                    instance = new SharedPrefs();
                }
            }
        }
        return instance;
    }

    public void setGameLevel(int level) {
        // Compared against the in-memory value, which starts at 0, so setting 0 before any other
        // level writes nothing.
        if (gameLevel == level || prefs == null) return;
        gameLevel = level;
        prefs.edit().putInt("game_level", level).apply();
    }

    public int getGameLevel() {
        return gameLevel;
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        // Uses the static editor shared by all callers; apply writes asynchronously.
        editor.putString(key, value).apply();
    }
}
