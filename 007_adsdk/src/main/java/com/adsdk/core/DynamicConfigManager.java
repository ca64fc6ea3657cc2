/*
 * Holds per-key ratio tables that vary by how many days the app has been installed. A config
 * string is parsed into day-to-items lists by addConfig, then storeConfig flattens it into
 * id-to-ratio maps plus a sorted day list. All three maps share the same key. Lookups first map
 * the current install day onto the nearest configured day with resolveDay, then read the ratio or
 * ids for that day. init must supply a context before any lookup that uses the current install
 * day, and addConfig must run for a key before its lookups return anything but 0 or an empty list.
 */
package com.adsdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicConfigManager {
    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    public static volatile DynamicConfigManager instance;
    public Context appContext;
    /**
     * Key to install day to the parsed items, kept in parse order and including duplicate ids.
     */
    public final Map<String, Map<Integer, List<IdRatioConfig>>> configsByKey = new HashMap();
    /**
     * Same data as configsByKey, flattened per day into id-to-ratio maps for lookups; a repeated
     * id keeps its last ratio.
     */
    public final Map<String, Map<Integer, Map<String, Float>>> ratiosByKeyAndDay = new HashMap();
    /**
     * Configured install days per key, sorted ascending; resolveDay depends on this order.
     */
    public final Map<String, List<Integer>> installDaysByKey = new HashMap();

    public DynamicConfigManager() {
        AdLog.debug("DynamicConfigManager initialized");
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

    public void init(Context context) {
        // A null context is ignored, so any earlier appContext stays in place.
        if (context != null) {
            // The application context is kept so the singleton does not hold on to a shorter-lived
            // context such as an activity.
            this.appContext = context.getApplicationContext();
            AdLog.debug("DynamicConfigManager initialized with context");
        }
    }

    public int getInstallDays() {
        Context context = this.appContext;
        // Without init the install day falls back to 0 after reporting the error, so lookups then
        // use the lowest configured day.
        if (context == null) {
            AdLog.warn("DynamicConfigManager context is null");
            AdEventReporter.reportInstallDayError("getNaturalInstallDays : DynamicConfigManager context is null");
            return 0;
        }
        return InstallDaysUtil.getNaturalInstallDays(context);
    }

    public float getRatio(String str, String str2) {
        // Combines the current install day with getRatioForDay.
        return getRatioForDay(str, getInstallDays(), str2);
    }

    /**
     * Returns 0 for a null key or id, an unknown key, or an id missing on the resolved day; e.g.
     * days {0,3} configured and day 5 reads the day-3 map.
     */
    public float getRatioForDay(String str, int i, String str2) {
        if (str == null || str2 == null) {
            return 0.0f;
        }
        Map<Integer, Map<String, Float>> map = this.ratiosByKeyAndDay.get(str);
        if (map == null || map.isEmpty()) {
            return 0.0f;
        }
        Map<String, Float> map2 = map.get(Integer.valueOf(resolveDay(str, i)));
        if (map2 == null) {
            return 0.0f;
        }
        Float f = map2.get(str2);
        if (f != null) {
            return f.floatValue();
        }
        return 0.0f;
    }

    public List<String> getItemIdsForKey(String str) {
        return getItemIds(str, getInstallDays());
    }

    /**
     * Returns a new list of the resolved day's ids; its order follows HashMap key order, not
     * config order.
     */
    public List<String> getItemIds(String str, int i) {
        Map<Integer, Map<String, Float>> map = this.ratiosByKeyAndDay.get(str);
        if (map == null || map.isEmpty()) {
            return new ArrayList();
        }
        Map<String, Float> map2 = map.get(Integer.valueOf(resolveDay(str, i)));
        if (map2 == null) {
            return new ArrayList();
        }
        return new ArrayList(map2.keySet());
    }

    /**
     * On any failure it returns false before touching the maps, so an earlier config for the same
     * key stays active.
     */
    public boolean addConfig(String str, String str2) {
        if (str == null || str.trim().isEmpty()) {
            AdLog.warn("DynamicConfigManager: key cannot be null or empty");
            return false;
        }
        Map<Integer, List<IdRatioConfig>> mapParseDayConfigs = parseDayConfigs(str2);
        // A string made only of ';' separators parses to an empty map and is rejected here.
        if (mapParseDayConfigs == null || mapParseDayConfigs.isEmpty()) {
            AdLog.warn("DynamicConfigManager: failed to parse config for key=" + str);
            return false;
        }
        this.configsByKey.put(str, mapParseDayConfigs);
        // Must follow the put above because the lookup maps and sorted days are rebuilt only here.
        storeConfig(str, mapParseDayConfigs);
        AdLog.debug("DynamicConfigManager: config added/updated for key=" + str + ", installDays=" + mapParseDayConfigs.size());
        logConfig(str);
        return true;
    }

    public int getConfigCount() {
        return this.configsByKey.size();
    }

    public void dumpStatus() {
        AdLog.debug("=== DynamicConfigManager Status ===");
        AdLog.debug("Total configs: " + getConfigCount());
        for (Map.Entry<String, Map<Integer, List<IdRatioConfig>>> entry : this.configsByKey.entrySet()) {
            String key = entry.getKey();
            Map<Integer, List<IdRatioConfig>> value = entry.getValue();
            AdLog.debug("Key: " + key);
            AdLog.debug("  Install days: " + this.installDaysByKey.get(key));
            for (Map.Entry<Integer, List<IdRatioConfig>> entry2 : value.entrySet()) {
                int iIntValue = entry2.getKey().intValue();
                List<IdRatioConfig> value2 = entry2.getValue();
                AdLog.debug("  Day " + iIntValue + ": " + value2.size() + " items");
                Iterator<IdRatioConfig> it = value2.iterator();
                while (it.hasNext()) {
                    AdLog.debug("    " + it.next());
                }
            }
        }
        AdLog.debug("==================================");
    }

    /**
     * Returns the largest configured install day not above the given day,
     * or the smallest configured day when the given day precedes all of them.
     */
    public final int resolveDay(String str, int i) {
        List<Integer> list = this.installDaysByKey.get(str);
        if (list == null || list.isEmpty()) {
            return 0;
        }
        if (i < list.get(0).intValue()) {
            return list.get(0).intValue();
        }
        // With days [0,3,7]: i=5 scans down from 7 and returns 3, i=10 returns 7, and i=-1 already
        // returned 0 at the check above.
        for (int size = list.size() - 1; size >= 0; size--) {
            int iIntValue = list.get(size).intValue();
            if (iIntValue <= i) {
                return iIntValue;
            }
        }
        return list.get(0).intValue();
    }

    public final void logConfig(String str) {
        Map<Integer, List<IdRatioConfig>> map = this.configsByKey.get(str);
        if (map == null) {
            return;
        }
        AdLog.debug("Config details for " + str + ":");
        for (Map.Entry<Integer, List<IdRatioConfig>> entry : map.entrySet()) {
            int iIntValue = entry.getKey().intValue();
            List<IdRatioConfig> value = entry.getValue();
            StringBuilder sb = new StringBuilder();
            sb.append("  Day ").append(iIntValue).append(": ");
            for (IdRatioConfig idRatioConfig : value) {
                sb.append(idRatioConfig.getId()).append(":").append(idRatioConfig.getRatio()).append(" ");
            }
            AdLog.debug(sb.toString());
        }
    }

    /** Parses entries of the form "day:{id:ratio,id:ratio};day:{...}". */
    public final Map<Integer, List<IdRatioConfig>> parseDayConfigs(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        HashMap map = new HashMap();
        for (String str2 : str.split(";")) {
            String strTrim = str2.trim();
            if (!strTrim.isEmpty()) {
                // Splits at the first colon only, so the colons inside the braces stay in the item
                // text; no colon or a leading colon rejects the whole config.
                int iIndexOf = strTrim.indexOf(":");
                if (iIndexOf <= 0) {
                    AdLog.warn("Invalid day config format: " + strTrim);
                    return null;
                }
                String strTrim2 = strTrim.substring(0, iIndexOf).trim();
                String strTrim3 = strTrim.substring(iIndexOf + 1).trim();
                // Braces are optional; unbraced content is parsed the same way.
                if (strTrim3.startsWith("{") && strTrim3.endsWith("}")) {
                    strTrim3 = strTrim3.substring(1, strTrim3.length() - 1).trim();
                }
                try {
                    int i = Integer.parseInt(strTrim2);
                    if (i < 0) {
                        AdLog.warn("Install day must be non-negative: " + strTrim2);
                        return null;
                    }
                    List<IdRatioConfig> itemsParseItems = parseItems(strTrim3);
                    // A day with no items, such as "2:{}", makes the whole config fail.
                    if (itemsParseItems == null || itemsParseItems.isEmpty()) {
                        AdLog.warn("Failed to parse config content for day " + i);
                        return null;
                    }
                    map.put(Integer.valueOf(i), itemsParseItems);
                } catch (NumberFormatException unused) {
                    AdLog.warn("Invalid install day format: " + strTrim2);
                    return null;
                }
            }
        }
        return map;
    }

    /**
     * Parses "id:ratio,id:ratio" into items in order; any bad item voids the whole list by
     * returning null.
     */
    public final List<IdRatioConfig> parseItems(String str) {
        ArrayList arrayList = new ArrayList();
        if (str == null || str.trim().isEmpty()) {
            return arrayList;
        }
        String[] strArrSplit = str.split(",");
        // The limit counts raw comma pieces before blank ones are skipped, so "a:1,,b:2" counts as
        // 3; five items return null.
        if (strArrSplit.length > 4) {
            AdLog.warn("Config items exceed limit: " + strArrSplit.length);
            return null;
        }
        for (String str2 : strArrSplit) {
            String strTrim = str2.trim();
            if (!strTrim.isEmpty()) {
                String[] strArrSplit2 = strTrim.split(":");
                // An item with no colon or with more than one colon is rejected.
                if (strArrSplit2.length != 2) {
                    AdLog.warn("Invalid config item format: " + strTrim);
                    return null;
                }
                String strTrim2 = strArrSplit2[0].trim();
                String strTrim3 = strArrSplit2[1].trim();
                if (strTrim2.isEmpty()) {
                    AdLog.warn("Config item ID is empty: " + strTrim);
                    return null;
                }
                try {
                    arrayList.add(new IdRatioConfig(strTrim2, Float.parseFloat(strTrim3)));
                } catch (NumberFormatException unused) {
                    AdLog.warn("Invalid ratio format: " + strTrim3);
                    return null;
                }
            }
        }
        return arrayList;
    }

    /**
     * Rebuilds both lookup maps for the key from scratch, replacing any earlier days for that key.
     */
    public final void storeConfig(String str, Map<Integer, List<IdRatioConfig>> map) {
        HashMap map2 = new HashMap();
        for (Map.Entry<Integer, List<IdRatioConfig>> entry : map.entrySet()) {
            int iIntValue = entry.getKey().intValue();
            List<IdRatioConfig> value = entry.getValue();
            HashMap map3 = new HashMap();
            for (IdRatioConfig idRatioConfig : value) {
                map3.put(idRatioConfig.getId(), Float.valueOf(idRatioConfig.getRatio()));
            }
            map2.put(Integer.valueOf(iIntValue), map3);
        }
        this.ratiosByKeyAndDay.put(str, map2);
        ArrayList arrayList = new ArrayList(map.keySet());
        Collections.sort(arrayList);
        this.installDaysByKey.put(str, arrayList);
    }
}
