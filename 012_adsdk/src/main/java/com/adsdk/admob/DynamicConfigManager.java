/*
 * Parses per-key config strings that map install days to item ratios, then answers ratio and
 * item-id queries for the app's current install day. addConfig runs parseDayConfigs and
 * parseItems, keeps the ConfigItem lists in dayConfigs for logging, and storeConfig derives
 * ratioByKey and sortedInstallDays from them. Queries call resolveInstallDay to choose which
 * configured day applies, then read ratioByKey. Until setContext is called the install day counts
 * as 0. The maps are plain HashMaps with no locking.
 */
package com.adsdk.admob;

import android.content.Context;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicConfigManager {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    public static volatile DynamicConfigManager instance;
    public Context context;
    /**
     * Key to (Integer day to List of ConfigItem), as parsed; read only by logging and
     * getConfigCount.
     */
    public final Map dayConfigs = new HashMap();
    /**
     * Key to (Integer day to (item id to Float ratio)); the lookup table behind getRatioForDay and
     * getItemIds.
     */
    public final Map ratioByKey = new HashMap();
    /**
     * Key to the configured days in ascending order, which resolveInstallDay relies on.
     */
    public final Map sortedInstallDays = new HashMap();


    public DynamicConfigManager() {
        AdLogger.debug("DynamicConfigManager initialized");
    }


    public static DynamicConfigManager getInstance() {
        if (instance == null) {
            synchronized (DynamicConfigManager.class) {
                if (instance == null) {
                    instance = new DynamicConfigManager();
                }
            }
        }
        return instance;
    }


    public void setContext(Context context) {
        if (context != null) {
            // Keeps the application context so no Activity is held by this singleton.
            this.context = context.getApplicationContext();
            AdLogger.debug("DynamicConfigManager initialized with context");
        }
    }


    /**
     * With no context this logs, reports an error event and falls back to day 0.
     */
    public int getNaturalInstallDays() {
        if (context == null) {
            AdLogger.warn("DynamicConfigManager context is null");
            AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : DynamicConfigManager context is null");
            return 0;
        }
        return InstallDaysCalculator.getInstallDays(context);
    }

    public float getRatio(String key, String itemId) {
        int naturalInstallDays = getNaturalInstallDays();
        return getRatioForDay(key, naturalInstallDays, itemId);
    }


    /**
     * Returns 0.0f for a null key or id, an unknown key, a resolved day with no entry, or an id
     * not listed for that day. Example: days [1,3,7], day 5 resolves to 3, so the ratio comes from
     * day 3's map.
     */
    public float getRatioForDay(String key, int naturalInstallDays, String itemId) {
        if (key == null || itemId == null) {
            return 0.0f;
        }

        Map installDayRatios = (Map)ratioByKey.get(key);
        if (installDayRatios == null || installDayRatios.isEmpty()) {
            return 0.0f;
        }

        // A day before the first configured one comes back unchanged and finds no entry, e.g. days
        // [1,3] with day 0 gives 0.0f.
        int targetDay = resolveInstallDay(key, naturalInstallDays);

        Map ratios = (Map)installDayRatios.get(targetDay);
        if (ratios == null) {
            return 0.0f;
        }

        Float ratio = (Float)ratios.get(itemId);
        return ratio != null ? ratio.floatValue() : 0.0f;
    }

    public List getCurrentItemIds(String key) {
        int naturalInstallDays = getNaturalInstallDays();
        return getItemIds(key, naturalInstallDays);
    }


    /**
     * Returns a new list each call; its order follows the HashMap key set, not the config string.
     */
    public List getItemIds(String key, int naturalInstallDays) {
        Map installDayRatios = (Map)ratioByKey.get(key);
        if (installDayRatios == null || installDayRatios.isEmpty()) {
            return new ArrayList();
        }

        int targetDay = resolveInstallDay(key, naturalInstallDays);

        Map ratios = (Map)installDayRatios.get(targetDay);
        if (ratios == null) {
            return new ArrayList();
        }

        return new ArrayList(ratios.keySet());
    }

    // Largest configured day not above the given one; days before the first configured day are returned unchanged.
    public final int resolveInstallDay(String key, int naturalInstallDays) {
        List sortedDays = (List)sortedInstallDays.get(key);
        // No days known for the key resolves to day 0.
        if (sortedDays == null || sortedDays.isEmpty()) {
            return 0;
        }

        if (naturalInstallDays < ((Integer)sortedDays.get(0)).intValue()) {
            return naturalInstallDays;
        }

        // Scans from the largest day down and takes the first one not above the given day: days
        // [0,7,14] with day 10 gives 7.
        for (int i = sortedDays.size() - 1; i >= 0; i--) {
            int day = ((Integer)sortedDays.get(i)).intValue();
            if (day <= naturalInstallDays) {
                return day;
            }
        }

        return ((Integer)sortedDays.get(0)).intValue();
    }

    /**
     * A failed parse leaves any earlier config for the key in place; success replaces the key's
     * entries in all three maps.
     */
    public boolean addConfig(String key, String configContent) {
        if (key == null || key.trim().isEmpty()) {
            AdLogger.warn("DynamicConfigManager: key cannot be null or empty");
            return false;
        }

        Map parsedDayConfigs = parseDayConfigs(configContent);
        if (parsedDayConfigs == null || parsedDayConfigs.isEmpty()) {
            AdLogger.warn("DynamicConfigManager: failed to parse config for key=" + key);
            return false;
        }

        dayConfigs.put(key, parsedDayConfigs);
        storeConfig(key, parsedDayConfigs);

        AdLogger.debug("DynamicConfigManager: config added/updated for key=" + key
                + ", installDays=" + parsedDayConfigs.size());

        logConfigDetails(key);
        return true;
    }

    /**
     * One entry per distinct key that was ever added successfully.
     */
    public int getConfigCount() {
        return dayConfigs.size();
    }


    /**
     * Writes one debug line per day listing id:ratio pairs, in HashMap iteration order.
     */
    public final void logConfigDetails(String key) {
        Map installDays = (Map)dayConfigs.get(key);
        if (installDays == null) return;

        AdLogger.debug("Config details for " + key + ":");

        for (Iterator iterator = installDays.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            int day = ((Integer)entry.getKey()).intValue();
            List items = (List)entry.getValue();

            StringBuilder sb = new StringBuilder();
            sb.append("  Day ").append(day).append(": ");
            for (Iterator itemIterator = items.iterator(); itemIterator.hasNext();) {
                ConfigItem item = (ConfigItem)itemIterator.next();
                sb.append(item.getId()).append(":").append(item.getRatio()).append(" ");
            }
            AdLogger.debug(sb.toString());
        }
    }

    /**
     * Dumps every key with its sorted day list and each item's toString.
     */
    public void printStatus() {
        AdLogger.debug("=== DynamicConfigManager Status ===");
        AdLogger.debug("Total configs: " + getConfigCount());

        for (Iterator iterator = dayConfigs.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            String configKey = (String)entry.getKey();
            Map installDays = (Map)entry.getValue();

            AdLogger.debug("Key: " + configKey);
            AdLogger.debug("  Install days: " + sortedInstallDays.get(configKey));
            for (Iterator dayIterator = installDays.entrySet().iterator(); dayIterator.hasNext();) {
                Map.Entry dayEntry = (Map.Entry)dayIterator.next();
                int day = ((Integer)dayEntry.getKey()).intValue();
                List items = (List)dayEntry.getValue();

                AdLogger.debug("  Day " + day + ": " + items.size() + " items");
                for (Iterator itemIterator = items.iterator(); itemIterator.hasNext();) {
                    ConfigItem item = (ConfigItem)itemIterator.next();
                    AdLogger.debug("    " + item);
                }
            }
        }

        AdLogger.debug("==================================");
    }


    // Format: "day:{id:ratio,id:ratio};day:{...}"
    public final Map parseDayConfigs(String configContent) {
        // Blank content gives null; any malformed segment also returns null for the whole string,
        // so a partly valid config is never stored.
        if (configContent == null || configContent.trim().isEmpty()) {
            return null;
        }

        Map result = new HashMap();
        // Empty segments, such as after a trailing ';', are skipped.
        String[] dayConfigStrings = configContent.split(";");

        for (int i = 0; i < dayConfigStrings.length; i++) {
            String dayConfigString = dayConfigStrings[i].trim();
            if (dayConfigString.isEmpty()) {
                continue;
            }

            // Only the first colon separates the day, so "3:{a:0.5}" gives day "3" and items
            // "{a:0.5}"; an index of 0 or -1 means an empty or missing day.
            int colonIndex = dayConfigString.indexOf(":");
            if (colonIndex <= 0) {
                AdLogger.warn("Invalid day config format: " + dayConfigString);
                return null;
            }

            String dayString = dayConfigString.substring(0, colonIndex).trim();
            String itemsString = dayConfigString.substring(colonIndex + 1).trim();

            // Braces are optional and removed only when both are present.
            if (itemsString.startsWith("{") && itemsString.endsWith("}")) {
                itemsString = itemsString.substring(1, itemsString.length() - 1).trim();
            }

            int installDay;
            try {
                installDay = Integer.parseInt(dayString);
                if (installDay < 0) {
                    AdLogger.warn("Install day must be non-negative: " + dayString);
                    return null;
                }
            } catch (NumberFormatException ex) {
                AdLogger.warn("Invalid install day format: " + dayString);
                return null;
            }

            // A day with no items counts as a failure for the whole config.
            List items = parseItems(itemsString);
            if (items == null || items.isEmpty()) {
                AdLogger.warn("Failed to parse config content for day " + installDay);
                return null;
            }

            // A repeated day replaces the earlier one. Example: "1:{a:0.5,b:0.5};7:{a:1}" gives
            // {1: [a 0.5, b 0.5], 7: [a 1.0]}.
            result.put(installDay, items);
        }

        return result;
    }


    /**
     * Blank input yields an empty list, which parseDayConfigs treats as failure; any malformed
     * item yields null.
     */
    public final List parseItems(String configContent) {
        List result = new ArrayList();

        if (configContent == null || configContent.trim().isEmpty()) {
            return result;
        }

        String[] itemStrings = configContent.split(",");
        for (int i = 0; i < itemStrings.length; i++) {
            String itemString = itemStrings[i].trim();
            if (itemString.isEmpty()) {
                continue;
            }

            // Each item needs exactly one colon, so ids cannot contain ':' and "a:" fails because
            // split drops the trailing empty part.
            String[] parts = itemString.split(":");
            if (parts.length != 2) {
                AdLogger.warn("Invalid config item format: " + itemString);
                return null;
            }

            String id = parts[0].trim();
            String ratioStr = parts[1].trim();

            if (id.isEmpty()) {
                AdLogger.warn("Config item ID is empty: " + itemString);
                return null;
            }

            try {
                // Any value Float.parseFloat accepts is kept as is, including negatives.
                float ratio = Float.parseFloat(ratioStr);
                result.add(new ConfigItem(id, ratio));
            } catch (NumberFormatException ex) {
                AdLogger.warn("Invalid ratio format: " + ratioStr);
                return null;
            }
        }

        return result;
    }

    /**
     * Turns each day's item list into an id-to-ratio map; a duplicate id within one day keeps its
     * last ratio.
     */
    public final void storeConfig(String key, Map configsByInstallDay) {
        Map ratiosByInstallDay = new HashMap();

        for (Iterator iterator = configsByInstallDay.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            int installDay = ((Integer)entry.getKey()).intValue();
            List items = (List)entry.getValue();

            Map ratios = new HashMap();
            for (Iterator itemIterator = items.iterator(); itemIterator.hasNext();) {
                ConfigItem item = (ConfigItem)itemIterator.next();
                ratios.put(item.getId(), item.getRatio());
            }
            ratiosByInstallDay.put(Integer.valueOf(installDay), ratios);
        }

        ratioByKey.put(key, ratiosByInstallDay);

        // Sorted ascending here because resolveInstallDay scans the list from its end.
        ArrayList sortedDays = new ArrayList(configsByInstallDay.keySet());
        Collections.sort(sortedDays);
        sortedInstallDays.put(key, sortedDays);
    }
}
