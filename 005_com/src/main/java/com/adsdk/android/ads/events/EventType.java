/*
 * Turns a numeric game value into an event name and keeps state in LocalStore under the type's own
 * string. Terminated and Score add val to the stored total, save the sum and append it: with "3"
 * stored and val "2", Terminated stores "5" and returns "Game_finish_5". Stage stores val itself
 * and returns "stage_end_" plus val; Custom returns val unchanged and stores nothing. For the
 * three numeric types, a non-numeric val throws NumberFormatException before anything is stored.
 */
package com.adsdk.android.ads.events;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adsdk.core.LocalStore;

/**
 * 运营埋点上报事件类型
 */

public enum EventType {
    Stage("Stage"),
    Terminated("Terminated"),
    Score("Score"),
    Custom("");

    private final String type;

    EventType(String type) {
        this.type = type;
    }

    private int handlerValue(String val) {
        int cumulative = Integer.parseInt(val);
        String sv = LocalStore.getInstance().getStoredValue(type,"");
        if (!TextUtils.isEmpty(sv))
            cumulative += Integer.parseInt(sv);

        LocalStore.getInstance().storeValue(type, cumulative+"");

        return cumulative;
    }

    private String handlerTypeValue(String val) {
        switch (this) {
            case Terminated:
                return "Game_finish_" + handlerValue(val);
            case Score:
                return "Daily_score_" + handlerValue(val);
            case Stage:
                // 校验是否为数字
                Integer.parseInt(val);
                String stageEvent = "stage_end_" + (val == null ? "" : val);

                LocalStore.getInstance().storeValue(this.type, val);
                val = stageEvent;

                break;
        }

        return val;
    }

    public String from(@NonNull String val) {
        return handlerTypeValue(val);
    }
}
