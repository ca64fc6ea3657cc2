package com.adsdk.adapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This registry stores results per key and segment and provides access to them.
 */
public class ConfigRegistry {

    /**
     * 	储存
     */
    public final Map<String, KeyedResultStore> registry;

    /**
     * The holder creates INSTANCE when the holder class is first initialized, which the JVM does
     * once and thread-safely.
     */
    public abstract static class RegistryHolder {
        public static final ConfigRegistry INSTANCE = new ConfigRegistry();

        public static ConfigRegistry getInstance() {
            return INSTANCE;
        }
    }

    public static ConfigRegistry getInstance() {
        return RegistryHolder.getInstance();
    }

    public ConfigRegistry() {
        this.registry = new HashMap<>();
    }

    /**
     * 获取指定key和segment的用户维值结果
     * @param key 唯一标识
     * @param segmentValue Segment名称
     * @return 用户维值结果列表
     */
    public synchronized List getResults(String key, String segmentValue) {
        // Creates the store and the segment entry on first request, under the registry's lock and
        // then the store's.
        return getOrCreateStore(key).getResults(segmentValue);
    }

    /**
     * Has no lock of its own; getResults reaches it while holding the registry's monitor.
     */
    public final KeyedResultStore getOrCreateStore(String key) {
        KeyedResultStore store = registry.get(key);
        if (store == null) {
            store = new KeyedResultStore(key);
            registry.put(key, store);
        }
        return store;
    }
}
