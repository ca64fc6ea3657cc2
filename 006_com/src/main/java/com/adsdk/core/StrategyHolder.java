/*
 * Lazily creates a single StrategyHolder and caches the AdSourceProvider chosen from the strategy
 * name in ConfigStore.
 */
package com.adsdk.core;

public class StrategyHolder {

    public static StrategyHolder instance;
    public AdSourceProvider strategy = null;

    public static synchronized StrategyHolder getInstance() {
        if (instance == null) {
            instance = new StrategyHolder();
        }

        return instance;
    }

    /**
     * Only a non-null choice is cached. An unknown name returns null and is looked up again on the
     * next call; a null name makes the switch throw NullPointerException.
     */
    public AdSourceProvider getStrategy() {
        if (strategy != null) {
            return strategy;
        }

        String strategyName = ConfigStore.getInstance().getStrategyName();
        switch (strategyName) {
            case "quantity":
                strategy = new EcpmByQuantityProvider();
                break;
            case "duration":
                strategy = new DurationValueManager();
                break;
            case "summary":
                strategy = new EcpmBySummaryProvider();
                break;
            default:
                break;
        }
        return strategy;
    }

}
