/*
 * Lazily picks and caches the eCPM strategy named by the stored user-value function: "latest"
 * selects UserValueManager2 and "average" selects AverageUserValueHandler.
 */
package com.adsdk.core;

public class EcpmStrategyProvider {
    public EcpmCallback strategy = null;
    public static EcpmStrategyProvider instance;

    public synchronized static EcpmStrategyProvider getInstance() {
        if (instance == null) {
            instance = new EcpmStrategyProvider();
        }
        return instance;
    }

    public EcpmCallback getStrategy() {
        if (strategy != null) {
            return strategy;
        } else {
            String strategyName = UserValueStore.getInstance().getFunction();
            AdLog.debug("OxUserValueManager","handleEcpm Function == "+strategyName);
            // With any other name nothing is cached and null is returned, so the next call reads
            // the stored function again.
            switch (strategyName) {
                case "latest":
                    strategy = new UserValueManager2();
                    break;
                case "average":
                    strategy = new AverageUserValueHandler();
                    break;
            }
        }
        return strategy;
    }
}
