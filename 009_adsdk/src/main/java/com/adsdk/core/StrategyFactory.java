/*
 * Lazily builds and caches one UserValueAccumulator, chosen by the order string that
 * UserValueStore returns.
 */
package com.adsdk.core;

public class StrategyFactory {

    public static StrategyFactory instance;

    public static synchronized StrategyFactory getInstance() {
        if (instance == null) {
            instance = new StrategyFactory();
        }
        return instance;
    }


    public UserValueAccumulator strategy= null;
    /**
     * 获取策略
     * @return 策略
     */
    public UserValueAccumulator getStrategy() {
        if (strategy != null) {
            return strategy;
        }else {
            String order = UserValueStore.getInstance().getOrder();
            // "quantity", "duration" and "summary" map to three implementations. Any other value
            // leaves strategy null, so null is returned and the next call asks the store again.
            switch (order) {
                case "quantity" :
                    strategy = new UserValueManager();
                    break;

                case "duration" :
                    strategy = new DurationEcpmHandler();
                    break;

                case "summary" :
                    strategy = new EcpmManager();
                    break;
            }
        }

        return strategy;
    }

}
