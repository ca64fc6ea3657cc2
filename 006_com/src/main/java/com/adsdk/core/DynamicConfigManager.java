/*
 * Parses weighted id configurations and serves lookups by key and by how many days the app has
 * been installed. addConfig parses a string such as "0:{a:0.3,b:0.7};3:{a:1}" through
 * parseDayConfigs and parseItems, then indexConfig builds two lookup structures for that key. One
 * maps day to id to ratio; the other is a sorted list of the configured days. getRatio and getIds
 * take the current install days from InstallDays, or 0 without a context. resolveInstallDay then
 * maps those days to the largest configured day not above them, and the result is read from the
 * ratio index. A key's three maps are replaced together on each successful addConfig and left
 * untouched on failure.
 */
package com.adsdk.core;

import android.content.Context;

import com.adsdk.android.ads.events.AdEventUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 动态配置管理器 - 单例模式
 * 
 * 功能：
 * 1. 管理ID及其权重配置
 * 2. 支持不同激活天数对不同ID的选择
 * 3. 支持整数和浮点数权重格式
 * 
 * 使用格式：
 * - Config数据: "0:{id1:0.3,id2:0.7};3:{id1:0.5,id2:0.2,id3:0.3}"
 */
public class DynamicConfigManager {
    
    // 单例实例
    public static volatile DynamicConfigManager instance;
    
    // 配置存储：Map<Key, Map<InstallDay, List<IdRatioConfig>>>
    public final Map<String, Map<Integer, List<IdRatioConfig>>> configs;
    
    // 哈希索引：Map<Key, Map<InstallDay, Map<ID, Ratio>>> - 用于快速查找权重
    public final Map<String, Map<Integer, Map<String, Float>>> ratioIndex;
    
    // 激活天数索引：Map<Key, List<InstallDay>> - 按激活天数排序
    public final Map<String, List<Integer>> installDayIndex;

    /**
     * Application context set by initialize; while it is null, install days are reported as 0.
     */
    public Context context;
    
    public DynamicConfigManager() {
        configs = new HashMap<>();
        ratioIndex = new HashMap<>();
        installDayIndex = new HashMap<>();
        AdLog.logDebug("DynamicConfigManager initialized");
    }
    
    /**
     * 获取单例实例
     */
    public static DynamicConfigManager getInstance() {
        // Double-checked locking on the volatile field, so only the first caller that finds it
        // null builds the instance.
        if (instance == null) {
            synchronized (DynamicConfigManager.class) {
                if (instance == null) {
                    instance = new DynamicConfigManager();
                }
            }
        }
        return instance;
    }

    public void initialize(Context context) {
        if (context == null) {
            return;
        }
        // Only the application context is kept, so no Activity is retained by the singleton; a
        // null argument leaves any earlier context in place.
        this.context = context.getApplicationContext();
        AdLog.logDebug("DynamicConfigManager initialized with context");
    }

    public int getNaturalInstallDays() {
        // Without a context every call logs a warning, sends an error event and falls back to day
        // 0, so lookups then resolve against day 0.
        if (context == null) {
            AdLog.logWarn("DynamicConfigManager context is null");
            String errorMsg = "DynamicConfigManager context is null";
            AdEventUtil.trackGetInstallDaysErrorLog("getNaturalInstallDays : " + errorMsg);
            return 0;
        }
        return InstallDays.getNaturalInstallDays(context);
    }

    public float getRatio(String key, String id) {
        return getRatioForDay(key, getNaturalInstallDays(), id);
    }

    /**
     * Every miss gives 0.0f: a null key or id, an unknown key, a resolved day with no entry, or an
     * id absent for that day. A configured weight of 0 is therefore indistinguishable from a
     * missing id.
     */
    public float getRatioForDay(String key, int installDays, String id) {
        if (key == null || id == null) {
            return 0.0f;
        }

        Map<Integer, Map<String, Float>> dayRatios = ratioIndex.get(key);
        if (dayRatios == null || dayRatios.isEmpty()) {
            return 0.0f;
        }

        // With days [0, 3], installDays 1 resolves to day 0 and installDays 5 resolves to day 3.
        int matchDay = resolveInstallDay(key, installDays);
        Map<String, Float> ratios = dayRatios.get(matchDay);
        if (ratios == null) {
            return 0.0f;
        }

        Float ratio = ratios.get(id);
        return ratio != null ? ratio : 0.0f;
    }

    public List<String> getIds(String key) {
        return getIdsForDay(key, getNaturalInstallDays());
    }

    /**
     * Returns a new list on every call, so callers may change it; its order follows the HashMap
     * key set, not the order written in the config string.
     */
    public List<String> getIdsForDay(String key, int installDays) {
        Map<Integer, Map<String, Float>> dayRatios = ratioIndex.get(key);
        if (dayRatios == null || dayRatios.isEmpty()) {
            return new ArrayList<>();
        }
        int matchDay = resolveInstallDay(key, installDays);
        Map<String, Float> ratios = dayRatios.get(matchDay);
        if (ratios == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(ratios.keySet());
    }

    /**
     * 添加配置（已有的同名配置被覆盖）
     * 
     * @param key 配置键
     * @param configData 配置数据字符串，格式：
     *                   "激活天数:{id1:权重,id2:权重};激活天数:{id1:权重,id3:权重}"
     *                   例如：
     *                   "0:{id1:0.3,id2:0.7};3:{id1:0.5,id2:0.2,id3:0.3}"
     * @return 是否添加成功
     */
    public boolean addConfig(String key, String configData) {
        // Blank keys are rejected, but the key is stored untrimmed, so " a" and "a" are separate
        // entries.
        if (key == null || key.trim().isEmpty()) {
            AdLog.logWarn("DynamicConfigManager: key cannot be null or empty");
            return false;
        }
        
        // 解析配置数据
        Map<Integer, List<IdRatioConfig>> parsedConfig = parseDayConfigs(configData);
        // The method returns before any put, so a string that fails to parse keeps the key's
        // previous config and indexes intact.
        if (parsedConfig == null || parsedConfig.isEmpty()) {
            AdLog.logWarn("DynamicConfigManager: failed to parse config for key=" + key);
            return false;
        }
        
        // 直接覆盖
        configs.put(key, parsedConfig);
        
        // 建立索引
        indexConfig(key, parsedConfig);
        
        AdLog.logDebug("DynamicConfigManager: config added/updated for key=" + key + 
                      ", installDays=" + parsedConfig.size());
        
        // 打印配置详情
        logConfigDetails(key);
        
        return true;
    }
    
    /**
     * 获取配置数量
     */
    public int getConfigCount() {
        return configs.size();
    }
    
    /**
     * 打印所有配置状态
     */
    public void printStatus() {
        AdLog.logDebug("=== DynamicConfigManager Status ===");
        AdLog.logDebug("Total configs: " + getConfigCount());
        
        for (Map.Entry<String, Map<Integer, List<IdRatioConfig>>> entry : configs.entrySet()) {
            String key = entry.getKey();
            Map<Integer, List<IdRatioConfig>> dayConfigs = entry.getValue();
            
            AdLog.logDebug("Key: " + key);
            AdLog.logDebug("  Install days: " + installDayIndex.get(key));
            
            for (Map.Entry<Integer, List<IdRatioConfig>> dayEntry : dayConfigs.entrySet()) {
                int installDay = dayEntry.getKey();
                List<IdRatioConfig> idRatios = dayEntry.getValue();
                
                AdLog.logDebug("  Day " + installDay + ": " + idRatios.size() + " items");
                for (IdRatioConfig ratioConfig : idRatios) {
                    AdLog.logDebug("    " + ratioConfig);
                }
            }
        }
        
        AdLog.logDebug("==================================");
    }

    /**
     * Picks the largest configured day that is less than or equal to installDays, using the
     * ascending list built by indexConfig.
     */
    public final int resolveInstallDay(String key, int installDays) {
        List<Integer> availableDays = installDayIndex.get(key);
        if (availableDays == null || availableDays.isEmpty()) {
            return 0;
        }

        // Below the smallest configured day the requested value is returned as is. With days [2,
        // 7] and installDays 1, this returns 1, which has no entry, so getRatioForDay gives 0.0f
        // and getIdsForDay an empty list.
        if (installDays < availableDays.get(0)) {
            return installDays;
        }

        // The list is scanned from the largest day down, so the first match is the closest
        // configured day at or below installDays. For days [0, 3, 7] and installDays 5, 7 is
        // skipped and 3 is returned.
        for (int i = availableDays.size() - 1; i >= 0; i--) {
            int day = availableDays.get(i);
            if (day <= installDays) {
                return day;
            }
        }

        return availableDays.get(0);
    }

    /**
     * 记录配置详情（用于调试）
     */
    public final void logConfigDetails(String key) {
        Map<Integer, List<IdRatioConfig>> dayConfigs = configs.get(key);
        if (dayConfigs != null) {
            AdLog.logDebug("Config details for " + key + ":");
            for (Map.Entry<Integer, List<IdRatioConfig>> dayEntry : dayConfigs.entrySet()) {
                int installDay = dayEntry.getKey();
                List<IdRatioConfig> idRatios = dayEntry.getValue();
                StringBuilder sb = new StringBuilder();
                sb.append("  Day ").append(installDay).append(": ");
                for (IdRatioConfig ratioConfig : idRatios) {
                    sb.append(ratioConfig.getId()).append(":").append(ratioConfig.getRatio()).append(" ");
                }
                AdLog.logDebug(sb.toString());
            }
        }
    }
    
    /**
     * 解析配置字符串，返回Map<InstallDay, List<IdRatioConfig>>
     * 支持整数和浮点数权重
     */
    public final Map<Integer, List<IdRatioConfig>> parseDayConfigs(String configData) {
        if (configData == null || configData.trim().isEmpty()) {
            return null;
        }
        
        Map<Integer, List<IdRatioConfig>> result = new HashMap<>();
        // Segments are separated by ';'. "0:{a:0.3};3:{a:1}" yields the segments "0:{a:0.3}" and
        // "3:{a:1}"; blank segments, such as one from a trailing ';', are skipped.
        String[] dayConfigs = configData.split(";");
        
        for (String dayConfig : dayConfigs) {
            dayConfig = dayConfig.trim();
            if (dayConfig.isEmpty()) {
                continue;
            }
            
            int colonIndex = dayConfig.indexOf(":");
            // A missing colon (-1) or a colon in first position (0, meaning no day number) rejects
            // the whole string.
            if (colonIndex <= 0) {
                AdLog.logWarn("Invalid day config format: " + dayConfig);
                return null;
            }
            
            String dayStr = dayConfig.substring(0, colonIndex).trim();
            // Only the first colon splits the day from the content, so the inner "id:ratio" colons
            // stay in the content.
            String content = dayConfig.substring(colonIndex + 1).trim();
            
            // 去掉大括号
            if (content.startsWith("{") && content.endsWith("}")) {
                content = content.substring(1, content.length() - 1).trim();
            }
            
            try {
                int installDay = Integer.parseInt(dayStr);
                // One negative day rejects the whole string, not just that segment.
                if (installDay < 0) {
                    AdLog.logWarn("Install day must be non-negative: " + dayStr);
                    return null;
                }
                
                List<IdRatioConfig> idRatios = parseItems(content);
                if (idRatios == null || idRatios.isEmpty()) {
                    AdLog.logWarn("Failed to parse config content for day " + installDay);
                    return null;
                }
                
                // If the same day appears twice, the later segment replaces the earlier one.
                result.put(installDay, idRatios);
                
            } catch (NumberFormatException e) {
                AdLog.logWarn("Invalid install day format: " + dayStr);
                return null;
            }
        }
        
        // A string made only of separators, such as ";;", returns an empty map, which addConfig
        // treats as a failure.
        return result;
    }
    
    /**
     * 解析单天的配置内容
     */
    public final List<IdRatioConfig> parseItems(String content) {
        List<IdRatioConfig> idRatios = new ArrayList<>();
        
        // An empty list is returned for blank content; parseDayConfigs rejects that day the same
        // way as a null.
        if (content == null || content.trim().isEmpty()) {
            return idRatios;
        }
        
        // 按逗号分割
        String[] pairs = content.split(",");
        
        for (String pair : pairs) {
            pair = pair.trim();
            if (pair.isEmpty()) {
                continue;
            }
            
            // Each item must split into exactly two parts. "a:0.5" passes, while "a" or "a:0.5:x"
            // rejects the whole day.
            String[] idRatioPair = pair.split(":");
            if (idRatioPair.length != 2) {
                AdLog.logWarn("Invalid config item format: " + pair);
                return null;
            }
            
            String id = idRatioPair[0].trim();
            String ratioStr = idRatioPair[1].trim();
            
            if (id.isEmpty()) {
                AdLog.logWarn("Config item ID is empty: " + pair);
                return null;
            }
            
            // Float.parseFloat accepts both "1" and "0.3"; ratios are stored as given, and nothing
            // here checks that a day's ratios sum to 1.
            try {
                // 安全解析浮点数
                float ratio = Float.parseFloat(ratioStr);
                idRatios.add(new IdRatioConfig(id, ratio));
            } catch (NumberFormatException e) {
                AdLog.logWarn("Invalid ratio format: " + ratioStr);
                return null;
            }
        }
        
        return idRatios;
    }
    
    /**
     * 建立配置索引（哈希表优化 + 排序索引）
     * 构建两级索引：
     * 1. ratioIndex: Map<Key, Map<InstallDay, Map<ID, Ratio>>> - 快速查找权重
     * 2. installDayIndex: Map<Key, List<InstallDay>> - 排序存储可用激活天数，用于降级查找
     */
    public final void indexConfig(String key, Map<Integer, List<IdRatioConfig>> dayConfigs) {
        // 构建权重索引：InstallDay -> (ID -> Ratio)
        Map<Integer, Map<String, Float>> dayRatios = new HashMap<>();
        
        // 1. 构建 Ratio 索引
        for (Map.Entry<Integer, List<IdRatioConfig>> entry : dayConfigs.entrySet()) {
            int installDay = entry.getKey();
            List<IdRatioConfig> idRatios = entry.getValue();
            
            Map<String, Float> idRatioMap = new HashMap<>();
            for (IdRatioConfig ratioConfig : idRatios) {
                // If an id is repeated within one day, the list keeps both items but the index
                // keeps only the last ratio.
                idRatioMap.put(ratioConfig.getId(), ratioConfig.getRatio());
            }
            
            dayRatios.put(installDay, idRatioMap);
        }
        
        // 存储权重索引（按层级嵌套）
        ratioIndex.put(key, dayRatios);
        
        // 2. 构建激活天数索引（用于降级查找）
        List<Integer> sortedDays = new ArrayList<>(dayConfigs.keySet());
        // Ascending order is required by resolveInstallDay, which reads index 0 as the smallest
        // day and scans backward from the end.
        Collections.sort(sortedDays);
        installDayIndex.put(key, sortedDays);
    }
}
