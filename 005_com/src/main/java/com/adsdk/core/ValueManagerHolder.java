/*
 * Lazily picks and caches the eCPM strategy named by the stored user-value function.
 */
package com.adsdk.core;

/**
 * 用户价值管理，单利。
 */
public class ValueManagerHolder {
    public static ValueManagerHolder instance = null;
    public EcpmListener strategy = null;
    public static synchronized ValueManagerHolder getInstance() {
        if (instance == null) {
            instance = new ValueManagerHolder();
        }
        return instance;
    }

    /**
     * A chosen strategy is cached for good, so later changes to the stored function are ignored.
     * An unknown name leaves strategy null, so the next call reads and logs the preference again.
     */
    public EcpmListener getStrategy() {
        if (strategy != null) {
            return strategy;
        }
        String function = UserValuePreferences.getInstance().getFunction();
        Logger.logDebugTagged("OxUserValueManager", "handleEcpm Function == " + function);
        switch (function) {
            case "latest":
                strategy = new EcpmUpdateHandler();
                break;
            case "average":
                strategy = new UserValueUpdater();
            default:
        }

        return strategy;
    }
}
