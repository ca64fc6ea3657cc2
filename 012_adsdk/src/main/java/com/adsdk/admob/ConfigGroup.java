/*
 * Keeps, per group key, a lazily filled map from bucket key to ConfigBucket, and getItems returns
 * that bucket's drainValid result.
 */
package com.adsdk.admob;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigGroup {
    public final String key;
    public final Map buckets = new HashMap();

    public ConfigGroup(String key) {
        this.key = key;
    }

    public synchronized List getItems(String key) {
        ArrayList result = new ArrayList();

        // A null key gets a new empty list and creates no bucket.
        if (key == null) {
            return result;
        }

        ConfigBucket bucket = getOrCreateBucket(key);
        return bucket.drainValid();
    }


    /**
     * Not synchronized itself; getItems calls it while holding this group's lock.
     */
    public final ConfigBucket getOrCreateBucket(String key) {
        ConfigBucket bucket = (ConfigBucket)buckets.get(key);
        if (bucket == null) {
            bucket = new ConfigBucket(key);
            buckets.put(key, bucket);
        }
        return bucket;
    }
}
