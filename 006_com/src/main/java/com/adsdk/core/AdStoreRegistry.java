/*
 * Holds one shared map from placement name to PlacementStore, built lazily through a nested holder
 * class. getAds locks the registry, creates the store for a placement on first use and returns
 * what that store hands back for the unit id.
 */
package com.adsdk.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdStoreRegistry {

    public abstract static class SingletonHolder {
        public static final AdStoreRegistry instance = new AdStoreRegistry();

        public static AdStoreRegistry getInstance() {
            return instance;
        }
    }

    public static AdStoreRegistry getInstance() {
        return SingletonHolder.getInstance();
    }

    public final Map stores = new HashMap<String, PlacementStore>();

    public synchronized List getAds(String placement, String unitId) {
        return getStore(placement).getAds(unitId);
    }



    public final PlacementStore getStore(String placement) {
        PlacementStore store = (PlacementStore) stores.get(placement);
        if (store == null) {
            store = new PlacementStore(placement);
            stores.put(placement, store);
        }
        return store;
    }
}
