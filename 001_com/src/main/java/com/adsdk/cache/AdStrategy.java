/*
 * Maps a configured strategy string to one of three ad strategies. Input is trimmed and
 * lower-cased before matching, so " Pangle " selects STRATEGY_PANGLE.
 */
package com.adsdk.cache;

import android.text.TextUtils;

public enum AdStrategy {
    STRATEGY_MAX("max"),
    STRATEGY_PANGLE("pangle"),
    STRATEGY_PRICE("price");

    public final String value;

    AdStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Null, empty or unknown text falls back to STRATEGY_MAX rather than returning null.
     */
    public static AdStrategy fromString(String value) {
        if (TextUtils.isEmpty(value)) {
            return STRATEGY_MAX;
        }

        String normalized = value.trim().toLowerCase();
        for (AdStrategy strategy : values()) {
            if (strategy.value.equals(normalized)) {
                return strategy;
            }
        }
        return STRATEGY_MAX;
    }

    public static AdStrategy[] allStrategies() {
        return new AdStrategy[]{STRATEGY_MAX, STRATEGY_PANGLE, STRATEGY_PRICE};
    }
}
