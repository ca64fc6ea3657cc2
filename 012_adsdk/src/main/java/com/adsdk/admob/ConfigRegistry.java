/*
 * Process-wide two-level lookup: getItems finds or creates the ConfigGroup for a group name, then
 * asks that group for the items of one bucket key.
 */
package com.adsdk.admob;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigRegistry {
    public final Map groups;

    public static ConfigRegistry getInstance() {
        return ConfigRegistry.InstanceHolder.getInstance();
    }

    public ConfigRegistry() {
        this.groups = new HashMap();
    }

    /**
     * Holds the registry's lock and then the group's own lock while the group resolves its bucket.
     */
    public synchronized List getItems(String group, String bucket) {
        ConfigGroup g = this.getGroup(group);
        return g.getItems(bucket);
    }

    public final ConfigGroup getGroup(String group) {
        ConfigGroup g = (ConfigGroup)this.groups.get(group);
        if (g == null) {
            g = new ConfigGroup(group);
            this.groups.put(group, g);
        }

        return g;
    }

    public static abstract class InstanceHolder {
        /**
         * Built once, when the JVM first initializes InstanceHolder.
         */
        public static final ConfigRegistry INSTANCE = new ConfigRegistry();

        public static ConfigRegistry getInstance() {
            return INSTANCE;
        }
    }
}
