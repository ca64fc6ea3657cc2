/*
 * Turns a raw value into an event name for each event kind, keeping per-kind state in SharedPrefs
 * under the enum's type string. Stage caches the raw value, Terminated and Score keep a running
 * total, and Custom passes the value through unchanged.
 */
package com.adsdk.android.ads.events;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.core.SharedPrefs;

public enum EventType {
    Stage("Stage"),
    Terminated("Terminated"),
    Score("Score"),
    Custom("");

    private final String type;

    EventType(String event) {
        this.type = event;
    }

    public String from(@NonNull String value) {
        return handlerTypeValue(value);
    }

    private String handlerTypeValue(String value) {
        switch (this) {
            case Stage:
                // The parsed number is discarded, so a value that is not an integer throws
                // NumberFormatException before anything is cached.
                Integer.parseInt(value);
                String stageValue = "stage_end_" + (value == null ? "" : value);
                // the raw stage value is cached, not the formatted event name
                SharedPrefs.getInstance().putString(type, value);
                value = stageValue;
                break;
            case Terminated:
                // For example, if "5" is cached under "Terminated" and the input is "3", the
                // stored total becomes "8" and the method returns "Game_finish_8".
                value = "Game_finish_" + handlerValue(value);
                break;
            case Score:
                value = "Daily_score_" + handlerValue(value);
                break;
            case Custom:
                break;
        }
        return value;
    }

    /**
     * Adds the parsed input to the total cached under this kind's key, treating an empty cache as
     * 0, then writes the new total back and returns it.
     */
    private int handlerValue(String value) {
        int intValue = Integer.parseInt(value);
        String cacheValue = SharedPrefs.getInstance().getString(type, "");
        if (!TextUtils.isEmpty(cacheValue)) {
            intValue += Integer.parseInt(cacheValue);
        }
        SharedPrefs.getInstance().putString(type, intValue + "");
        return intValue;
    }
}
