/*
 * Maps strategy names to constants. fromValue trims and lowercases its input, so " Pangle " gives
 * STRATEGY_PANGLE. Null, empty or unknown text falls back to STRATEGY_MAX.
 */
package com.adsdk.core;

import android.text.TextUtils;

public enum Strategy {

    STRATEGY_MAX("max"),
    STRATEGY_PANGLE("pangle"),
    STRATEGY_PRICE("price");

    public final String value;

    Strategy(String value) {
        this.value = value;
    }

    public static Strategy fromValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return STRATEGY_MAX;
        }
        String normalized = value.trim().toLowerCase();
        for (Strategy strategy : Strategy.values()) {
            if (strategy.value.equals(normalized)) {
                return strategy;
            }
        }
        return STRATEGY_MAX;
    }

    public static Strategy[] allStrategies() {
        // A new array is built on each call, so callers can change it without affecting other
        // callers.
        return new Strategy[]{STRATEGY_MAX, STRATEGY_PANGLE, STRATEGY_PRICE};
    }

    public String getValue() {
        return value;
    }
}
