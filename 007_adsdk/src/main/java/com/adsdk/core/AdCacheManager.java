/*
 * Keeps cached ads in named groups: addAd files an ad under the group for its cache key, and
 * getAds asks a group to hand over and remove the ads for one unit name, creating empty groups on
 * first use.
 */
package com.adsdk.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdCacheManager {
    public final Map groups = new HashMap();

    public AdCacheManager() {
    }

    public static abstract class InstanceHolder {
        public static final AdCacheManager INSTANCE = new AdCacheManager();
    }

    public static AdCacheManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void addAd(AdCommonBase ad) {
        if (ad == null) return;
        getOrCreateGroup(ad.getCacheKey()).addAd(ad);
    }

    public synchronized List getAds(String groupName, String adUnitName) {
        return getOrCreateGroup(groupName).getAds(adUnitName);
    }

    /**
     * Not synchronized itself; both callers shown hold this manager's lock, so the lookup and the
     * put happen together.
     */
    public final AdGroup getOrCreateGroup(String groupName) {
        AdGroup group = (AdGroup) groups.get(groupName);
        if (group == null) {
            group = new AdGroup(groupName);
            groups.put(groupName, group);
        }
        return group;
    }
}
