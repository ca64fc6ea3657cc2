/*
 * Lazily created singleton around one private SharedPreferences file, holding string values and
 * the current game level. The constructor reads AdSdkConfig.appContext, so if that is null on the
 * first getInstance call, prefs stays null for this instance.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.config.AdSdkConfig;

public class LocalStore {

    public static volatile LocalStore instance;
    public SharedPreferences prefs;
    public static volatile SharedPreferences.Editor editor;
    public int gameLevel = 0;

    public LocalStore() {
        Context context = AdSdkConfig.appContext;
        if (context == null) {
            return;
        }
        prefs = context.getSharedPreferences("PrilaRen_common_key_values", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public static LocalStore getInstance() {
        // Double-checked locking on a volatile field makes sure only one instance is built across
        // threads.
        if (instance == null) {
            synchronized (LocalStore.class) {
                if (instance == null) {
                    instance = new LocalStore();
                }
            }
        }
        return instance;
    }

    public void setGameLevel(int level) {
        // Unchanged levels and a missing prefs file skip the write, and getGameLevel returns only
        // the in-memory value, which starts at 0.
        if (gameLevel == level || prefs == null) {
            return;
        }
        gameLevel = level;
        prefs.edit().putInt("game_level", gameLevel).apply();
    }

    public int getGameLevel() {
        return gameLevel;
    }

    public String getString(String key, String defaultVal) {
        return prefs.getString(key, defaultVal);
    }

    public void putString(String key, String value) {
        editor.putString(key, value).apply();
    }
}
