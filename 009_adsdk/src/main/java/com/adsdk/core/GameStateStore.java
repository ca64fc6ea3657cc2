/*
 * Keeps game progress counters and the ad restriction string in memory, backed by a private
 * SharedPreferences file. init opens the file once and loads all four values. Until then every
 * setter returns without storing anything, and getters, which only read memory, return the
 * defaults 0 and null. Writes use apply, so they reach disk asynchronously.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class GameStateStore {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed store.
     */
    public static volatile GameStateStore instance;

    public SharedPreferences prefs;
    public boolean initialized;

    public int gameLevel = 0;

    public int gamePlayMinutes = 0;

    public int gamePayCounts = 0;
    public String adRestrict;

    public GameStateStore() {
    }

    public static GameStateStore getInstance() {
        if (instance == null) {
            synchronized (GameStateStore.class) {
                if (instance == null) {
                    instance = new GameStateStore();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Later calls are ignored, so the preferences opened with the first context stay in use.
        if (initialized) return;
        prefs = context.getSharedPreferences("PrilaRen_common_key_values", Context.MODE_PRIVATE);
        loadGameState();
        initialized = true;
    }

    public void setGameLevel(int level) {
        AdLog.debug("set Game Level " + level);
        // The equality check runs before the prefs check, so a repeated value is skipped without a
        // write; the other setters use the same order.
        if (gameLevel == level) return;
        if (prefs == null) return;
        gameLevel = level;
        prefs.edit().putInt("game_level", level).apply();
    }

    public int getGameLevel() {
        AdLog.debug("get Game Level " + gameLevel);
        return gameLevel;
    }

    public void setGamePlayMinutes(int minutes) {
        AdLog.debug("set Game Play Minutes " + minutes);
        if (gamePlayMinutes == minutes) return;
        if (prefs == null) return;
        gamePlayMinutes = minutes;
        prefs.edit().putInt("game_play", minutes).apply();
    }

    public int getGamePlayMinutes() {
        AdLog.debug("get Game Play Minutes " + gamePlayMinutes);
        return gamePlayMinutes;
    }

    public void setGamePayCounts(int counts) {
        AdLog.debug("set Game Pay Counts " + counts);
        if (gamePayCounts == counts) return;
        if (prefs == null) return;
        gamePayCounts = counts;
        prefs.edit().putInt("game_pay_counts", counts).apply();
    }

    public int getGamePayCounts() {
        AdLog.debug("get Game Pay Counts " + gamePayCounts);
        return gamePayCounts;
    }

    public void setAdRestrict(String restrict) {
        // Null or empty input is ignored, so this setter cannot clear a stored restriction.
        if (TextUtils.isEmpty(restrict)) return;
        if (restrict.equals(adRestrict)) return;
        if (prefs == null) return;
        adRestrict = restrict;
        prefs.edit().putString("ad_restrict", restrict).apply();
    }

    /**
     * Returns the value loaded from prefs at init, or the last one set since.
     */
    public String getAdRestrict() {
        return adRestrict;
    }

    public final void loadGameState() {
        gameLevel = prefs.getInt("game_level", 0);
        gamePlayMinutes = prefs.getInt("game_play", 0);
        gamePayCounts = prefs.getInt("game_pay_counts", 0);
        // A missing key yields null, which AdRestrictManager.init treats as nothing to apply.
        adRestrict = prefs.getString("ad_restrict", null);
    }
}
