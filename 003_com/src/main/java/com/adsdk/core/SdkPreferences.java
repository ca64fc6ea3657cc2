/*
 * Process-wide holder for level, play minutes, pay counts, session count and an ad restriction
 * string, kept in fields and mirrored to one SharedPreferences file. getInstance creates the
 * single instance lazily, and init must run with a Context before any setter stores anything.
 * Until prefs is set, every setter returns without changing its field and getters return the field
 * defaults. Writes use apply, so each field changes at once while the disk write completes later.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adsdk.android.ads.util.AppUtils;

public class SdkPreferences {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    public static volatile SdkPreferences instance;

    public SharedPreferences prefs;
    /**
     * Set only after loading, so a second init call keeps the first Context's prefs and skips
     * reloading.
     */
    public boolean initialized;

    public int gameLevel = 0;
    public int gamePlayMinutes = 0;
    public int gamePayCounts = 0;
    /**
     * The level held when tracking for the current day began; dailyPassedLevelCount is the largest
     * gain over it seen that day.
     */
    public int dailyBaseGameLevel = 0;
    public int dailyPassedLevelCount = 0;
    /**
     * Day start from AppUtils for which the daily fields are valid; it stays 0 until the first
     * setGameLevel after init.
     */
    public long dailyGameLevelDayStart = 0L;
    public int sessionCount = 0;
    public String adRestrict;

    public static SdkPreferences getInstance() {
        if (instance == null) {
            synchronized (SdkPreferences.class) {
                if (instance == null) {
                    instance = new SdkPreferences();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        if (initialized) {
            return;
        }
        prefs = context.getSharedPreferences("PrilaRen_common_key_values", Context.MODE_PRIVATE);
        loadValues();
        initialized = true;
    }

    /**
     * On the first call of a new day, the base becomes the level held before this call and the
     * daily count resets. The count only grows: with base 10, levels 13 then 12 on the same day
     * leave it at 3, and a level below the base adds nothing.
     */
    public void setGameLevel(int level) {
        Logger.log("set Game Level " + level);
        if (prefs == null) {
            return;
        }

        long currentDayStart = AppUtils.getCurrentDayStart();
        boolean sameDay = dailyGameLevelDayStart == currentDayStart;
        if (!sameDay) {
            dailyGameLevelDayStart = currentDayStart;
            dailyBaseGameLevel = gameLevel;
            dailyPassedLevelCount = 0;
        }
        // On a new day the write still happens even when the level is unchanged, so the new day's
        // base gets stored.
        if (sameDay && gameLevel == level) {
            return;
        }

        int levelDelta = Math.max(0, level - dailyBaseGameLevel);
        if (levelDelta > dailyPassedLevelCount) {
            dailyPassedLevelCount = levelDelta;
        }
        gameLevel = level;
        prefs.edit()
                .putInt("game_level", gameLevel)
                .putInt("daily_base_game_level", dailyBaseGameLevel)
                .putInt("daily_passed_level_count", dailyPassedLevelCount)
                .putLong("daily_game_level_day_start", dailyGameLevelDayStart)
                .apply();
    }

    public int getGameLevel() {
        Logger.log("get Game Level " + gameLevel);
        return gameLevel;
    }

    public int getDailyPassedLevelCount() {
        // Reports 0 when no level was set today without clearing the stored count, which
        // setGameLevel resets on the day's first call.
        if (dailyGameLevelDayStart != AppUtils.getCurrentDayStart()) {
            return 0;
        }
        Logger.log("get Daily Passed Level Count " + dailyPassedLevelCount);
        return dailyPassedLevelCount;
    }

    public void setGamePlayMinutes(int minutes) {
        Logger.log("set Game Play Minutes " + minutes);
        // An unchanged value skips the write entirely.
        if (gamePlayMinutes == minutes) {
            return;
        }
        if (prefs == null) {
            return;
        }
        gamePlayMinutes = minutes;
        prefs.edit().putInt("game_play", gamePlayMinutes).apply();
    }

    public int getGamePlayMinutes() {
        Logger.log("get Game Play Minutes " + gamePlayMinutes);
        return gamePlayMinutes;
    }

    public void setGamePayCounts(int payCounts) {
        Logger.log("set Game Pay Counts " + payCounts);
        if (gamePayCounts == payCounts) {
            return;
        }
        if (prefs == null) {
            return;
        }
        gamePayCounts = payCounts;
        prefs.edit().putInt("game_pay_counts", gamePayCounts).apply();
    }

    public int getGamePayCounts() {
        Logger.log("get Game Pay Counts " + gamePayCounts);
        return gamePayCounts;
    }

    public int increaseSessionCount() {
        // Before init the count is returned as is and not incremented.
        if (prefs == null) {
            return sessionCount;
        }
        sessionCount++;
        prefs.edit().putInt("session_count", sessionCount).apply();
        Logger.log("increase Session Count " + sessionCount);
        return sessionCount;
    }

    public int getSessionCount() {
        Logger.log("get Session Count " + sessionCount);
        return sessionCount;
    }

    public void setAdRestrict(String restrict) {
        // Null or empty input is ignored, so this setter cannot clear a stored restriction.
        if (TextUtils.isEmpty(restrict) || restrict.equals(adRestrict)) {
            return;
        }
        if (prefs == null) {
            return;
        }
        adRestrict = restrict;
        prefs.edit().putString("ad_restrict", adRestrict).apply();
    }

    public String getAdRestrict() {
        return adRestrict;
    }

    /**
     * Must run after prefs is assigned. Numeric keys not yet stored load as 0; the restriction loads as null.
     */
    public final void loadValues() {
        gameLevel = prefs.getInt("game_level", 0);
        gamePlayMinutes = prefs.getInt("game_play", 0);
        gamePayCounts = prefs.getInt("game_pay_counts", 0);
        dailyBaseGameLevel = prefs.getInt("daily_base_game_level", 0);
        dailyPassedLevelCount = prefs.getInt("daily_passed_level_count", 0);
        dailyGameLevelDayStart = prefs.getLong("daily_game_level_day_start", 0L);
        sessionCount = prefs.getInt("session_count", 0);
        adRestrict = prefs.getString("ad_restrict", null);
    }
}
