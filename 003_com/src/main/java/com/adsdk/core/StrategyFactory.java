/*
 * Lazily picks the ValueStore strategy that matches the order type from UserValueStore and keeps
 * it in a process-wide singleton.
 */
package com.adsdk.core;

public class StrategyFactory {
    public static StrategyFactory instance;
    public  static synchronized StrategyFactory getInstance(){
        if(instance == null){
            instance = new StrategyFactory();
        }
        return instance;
    }

    public ValueStore getStrategy(){
        // Once set, the strategy is reused even if the configured order changes; an unrecognised
        // type leaves it null, so the next call looks the type up again.
        if(strategy != null){return strategy;}

        String type = UserValueStore.getInstance().getOrder();

        // 按配置的类型创建对应策略，未知类型时保持为null
        switch (type) {
            case "summary": strategy = new UserValueManager3(); break;
            case "duration": strategy = new UserValueManager4(); break;
            case "quantity": strategy = new EcpmQuantityHandler(); break;

        }
        return strategy;
    }

    public ValueStore  strategy = null;

}
