/*
 * Decides whether the current device and app state match one ad-config segment. The constructor
 * parses a JSON rule array once into ruleMap, which groups rules by priority. matches() then
 * evaluates the buckets through evaluateRule. evaluateRule sends each rule by name to one
 * evaluator, which reads a live value from DeviceInfo and compares it to the rule value using the
 * rule's operator label. A bucket matches only when all of its rules pass, and the segment matches
 * when any one bucket does. Parse or evaluation errors are logged and treated as a non-match, so a
 * malformed rule never throws out of this class.
 */
package com.adsdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告配置分组内的规则容器。
 *
 * <p>每个分组都指向一份 {@link AdConfig}，并携带一组条件规则。
 *
 * <p>规则会按照 {@code priority} 聚合到不同的 bucket 中，同一优先级内的多条规则是“与”关系，
 * 多个优先级 bucket 之间是“或”关系。
 */
public class ConfigSegment {

    public final JSONArray rules;
    public final AdConfig owner;
    public final String id;
    /**
     * Holds Integer priority keys mapped to Lists of AdPriorityEntry, and is built once by the
     * constructor. It is empty when the array is null, empty or yields no parsable rule.
     */
    public final Map ruleMap;

    public ConfigSegment(JSONArray rules, AdConfig owner, String id) {
        this.rules = rules;
        this.owner = owner;
        this.id = id;
        // parseRules is final, so this call from the constructor always runs this class's parsing
        // and never a subclass override.
        this.ruleMap = parseRules(rules);
    }

    /**
     * 获取原始规则数组。
     *
     * @return 规则数组
     */
    public JSONArray getRules() {
        return rules;
    }

    /**
     * 获取当前分组对应的广告配置对象。
     *
     * @return 对应的广告配置
     */
    public AdConfig getOwner() {
        return owner;
    }

    /**
     * 获取当前分组标识。
     *
     * @return 分组标识
     */
    public String getId() {
        return id;
    }

    /**
     * 判断当前设备环境是否命中该分组。
     *
     * @param context 上下文环境
     * @return 命中返回 {@code true}，否则返回 {@code false}
     */
    public boolean matches(Context context) {
        // A segment with no parsed rules never matches. An empty rule set is not treated as
        // matching everything.
        if (ruleMap.isEmpty()) {
            return false;
        }

        // 同一优先级内的规则是“与”关系，多个优先级 bucket 之间是“或”关系。
        for (java.util.Iterator iterator = ruleMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            List rulesRegion = (List) entry.getValue();
            boolean isGroupMatch = true;
            // The first failing rule ends the bucket early, so later rules in the same bucket are
            // not evaluated or logged.
            for (AdPriorityEntry rule : (List<AdPriorityEntry>) rulesRegion) {
                if (!evaluateRule(rule, context)) {
                    isGroupMatch = false;
                    break;
                }
            }
            if (isGroupMatch) {
                return true;
            }
        }
        return false;
    }

    /**
     * 提取当前配置中参与条件判断的变量规则类型。
     *
     * @return 条件规则字段集合
     */
    public Set getVariableRuleTypes() {
        Set set = new HashSet();
        // With no rules the method returns an empty, modifiable set rather than null.
        if (ruleMap.isEmpty()) {
            return set;
        }
        try {
            for (java.util.Iterator iterator = ruleMap.values().iterator(); iterator.hasNext();) {
                List rules = (List) iterator.next();
                for (AdPriorityEntry rule : (List<AdPriorityEntry>) rules) {
                    String varKey = rule.getName();
                    // Only names that ConfigKeyValidator accepts are reported. A name used in
                    // several buckets appears once because the result is a set.
                    if (varKey != null && ConfigKeyValidator.isSupportedKey(varKey)) {
                        set.add(varKey);
                    }
                }
            }
        } catch (Exception e) {
            AdLog.debug("Check variable rules failed: " + e.getMessage());
        }
        AdLog.debug("ConfigSegment", "getVariableRuleTypes : " + set);
        return set;
    }

    /**
     * 将原始规则数组转换为内部规则映射。
     *
     * @param rulesArray 原始规则数组
     * @return 按优先级聚合后的规则映射
     */
    public final Map parseRules(JSONArray rulesArray) {
        Map rulesMap = new HashMap();
        // A null or empty array gives an empty map, and matches() then always returns false.
        if (rulesArray == null || rulesArray.length() == 0) {
            return rulesMap;
        }
        for (int i = 0; i < rulesArray.length(); i++) {
            // Each element has its own try, so one malformed rule is skipped while the rest of the
            // array still parses.
            try {
                JSONObject ruleJson = rulesArray.getJSONObject(i);
                AdPriorityEntry rule = parseRule(ruleJson);
                if (rule != null) {
                    // Rules with the same priority go into one list. For example, two rules
                    // without a "priority" key both default to 1 and end up ANDed together.
                    int priority = rule.getPriority();
                    List priorityGroup = (List) rulesMap.get(priority);
                    if (priorityGroup == null) {
                        priorityGroup = new ArrayList();
                        rulesMap.put(priority, priorityGroup);
                    }
                    priorityGroup.add(rule);
                }
            } catch (Exception e) {
                AdLog.debug("ConfigSegment", "Parse segment rule failed: " + e.getMessage());
            }
        }
        return rulesMap;
    }

    public final AdPriorityEntry parseRule(JSONObject ruleJson) throws JSONException {
        // A null or empty object gives null, and parseRules silently skips it.
        if (ruleJson == null || ruleJson.length() == 0) {
            return null;
        }
        // A missing "priority" defaults to 1 and a missing "rule" operator defaults to "==".
        int priority = ruleJson.optInt("priority", 1);
        String rule = ruleJson.optString("rule", "==");

        // Keys are checked in this fixed order and the first match wins. An object holding both
        // appVersion and channel yields only the appVersion rule.
        if (ruleJson.has("appVersion")) {
            String version = ruleJson.getString("appVersion");
            return new AdPriorityEntry("appVersion", version, rule, priority);
        }
        if (ruleJson.has("channel")) {
            String channel = ruleJson.getString("channel");
            return new AdPriorityEntry("channel", channel, rule, priority);
        }
        if (ruleJson.has("campaign")) {
            String campaign = ruleJson.getString("campaign");
            return new AdPriorityEntry("campaign", campaign, rule, priority);
        }
        if (ruleJson.has("installDay")) {
            Object installDay = ruleJson.get("installDay");
            return new AdPriorityEntry("installDay", installDay, rule, priority);
        }
        if (ruleJson.has("installHour")) {
            Object installHour = ruleJson.get("installHour");
            return new AdPriorityEntry("installHour", installHour, rule, priority);
        }
        // gameCore and memoryControl keep the whole JSON object as their value, because their
        // evaluators read several threshold fields from it.
        if (ruleJson.has("gameCore")) {
            return new AdPriorityEntry("gameCore", ruleJson, rule, priority);
        }
        if (ruleJson.has("memoryControl")) {
            return new AdPriorityEntry("memoryControl", ruleJson, rule, priority);
        }
        if (ruleJson.has("deviceModule")) {
            // getJSONArray throws when the value is not an array. parseRules catches the exception
            // and drops the rule.
            JSONArray modules = ruleJson.getJSONArray("deviceModule");
            List moduleList = new ArrayList();
            for (int i = 0; i < modules.length(); i++) {
                moduleList.add(modules.getString(i));
            }
            return new AdPriorityEntry("deviceModule", moduleList, rule, priority);
        }
        if (ruleJson.has("custom")) {
            Object custom = ruleJson.get("custom");
            return new AdPriorityEntry("custom", custom, rule, priority);
        }
        // An object with none of the recognised keys produces no rule.
        return null;
    }

    public final boolean evaluateRule(AdPriorityEntry rule, Context context) {
        if (rule == null) {
            return false;
        }
        String name = rule.getName();
        // The numeric case only pre-selects a branch, and the equals check confirms the name. The
        // default label shares the "custom" branch, so a name whose hash matches no case still
        // succeeds only if it equals "custom".
        switch (name.hashCode()) {
            case 2143177247:
                if (name.equals("installHour")) {
                    return this.evaluateInstallHour(rule, context);
                }
                break;
            case -1769658703:
                if (name.equals("gameCore")) {
                    return this.evaluateGameCore(rule, context);
                }
                break;
            case -1544565476:
                if (name.equals("memoryControl")) {
                    return this.evaluateMemoryControl(rule);
                }
                break;
            default:
            case -1349088399:
                if (name.equals("custom")) {
                    return this.evaluateCustom(rule, context);
                }
                break;
            case -1104865182:
                if (name.equals("deviceModule")) {
                    return this.evaluateDeviceModule(rule, context);
                }
                break;
            case -139919088:
                if (name.equals("campaign")) {
                    return this.evaluateCampaign(rule, context);
                }
                break;
            case 738950403:
                if (name.equals("channel")) {
                    return this.evaluateChannel(rule, context);
                }
                break;
            case 900414465:
                if (name.equals("installDay")) {
                    return this.evaluateInstallDay(rule, context);
                }
                break;
            case 1484112759:
                if (name.equals("appVersion")) {
                    return this.evaluateAppVersion(rule, context);
                }
                break;
        }
        // Unknown rule names evaluate to false, which fails their whole bucket.
        return false;
    }

    public final boolean evaluateAppVersion(AdPriorityEntry rule, Context context) {
        try {
            String version = (String) rule.getValue();
            // The app version is compared numerically by dot-separated parts using
            // matchWithOperator, not as plain text.
            boolean result = this.matchWithOperator(DeviceInfo.getAppVersionName(context), version, rule.getLabel());
            AdLog.debug("ConfigSegment", "Evaluate appVersion : " + result);
            return result;
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate appVersion failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateChannel(AdPriorityEntry rule, Context context) {
        try {
            String expectedChannel = (String) rule.getValue();
            // Channel is compared with matchString, so labels such as "contains" or "startsWith"
            // work here too.
            boolean result = this.matchString(DeviceInfo.getChannel(context), expectedChannel, rule.getLabel());
            AdLog.debug("ConfigSegment", "Evaluate Channel : " + result);
            return result;
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate channel failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateCampaign(AdPriorityEntry rule, Context context) {
        try {
            String expectedCampaign = (String) rule.getValue();
            boolean result = this.matchString(DeviceInfo.getCampaign(context), expectedCampaign, rule.getLabel());
            AdLog.debug("ConfigSegment", "Evaluate Campaign : " + result);
            return result;
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate campaign failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateInstallDay(AdPriorityEntry rule, Context context) {
        try {
            // toString followed by parseDouble accepts a JSON number or a numeric string, so 3 and
            // "3" both become 3.0. Non-numeric text throws, and the catch turns it into false.
            double expectedInstallDays = Double.parseDouble(rule.getValue().toString());
            boolean result = this.compareNumber(DeviceInfo.getInstallDays(context), expectedInstallDays, rule.getLabel());
            AdLog.debug("ConfigSegment", "Evaluate InstallDay : " + result);
            return result;
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate installDay failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateInstallHour(AdPriorityEntry rule, Context context) {
        try {
            double expectedInstallHours = Double.parseDouble(rule.getValue().toString());
            boolean result = this.compareNumber(DeviceInfo.getInstallHoursCached(context), expectedInstallHours, rule.getLabel());
            AdLog.debug("ConfigSegment", "Evaluate InstallHour : " + result);
            return result;
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate installHour failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateGameCore(AdPriorityEntry rule, Context context) {
        try {
            // The value is the whole rule object stored by parseRule, so the logic key and the
            // thresholds sit beside "priority" and "rule".
            JSONObject gameCore = (JSONObject) rule.getValue();
            String operator = rule.getLabel();
            // All four keys are required. A missing or non-numeric threshold throws, and the rule
            // evaluates to false.
            String logic = gameCore.getString("gameCore");
            double levelThreshold = gameCore.getDouble("passLevels");
            double playTimeThreshold = gameCore.getDouble("playMinutes");
            double payCountThreshold = gameCore.getDouble("payCounts");

            boolean result;
            double currentLevel = DeviceInfo.getSampleCount(context);
            double currentPlayTime = DeviceInfo.getSampleValueD(context);
            double currentPayCount = DeviceInfo.getSampleValueC(context);
            // Each check passes when the current figure is at or above its threshold, whatever
            // operator label the rule carries.
            boolean levelOk = this.compareNumber(currentLevel, levelThreshold, ">=");
            boolean playTimeOk = this.compareNumber(currentPlayTime, playTimeThreshold, ">=");
            boolean payCountOk = this.compareNumber(currentPayCount, payCountThreshold, ">=");
            // Any logic value other than "or" combines the checks with AND.
            if ("and".equals(logic)) {
                result = levelOk && playTimeOk && payCountOk;
            } else if ("or".equals(logic)) {
                result = levelOk || playTimeOk || payCountOk;
            } else {
                result = levelOk && playTimeOk && payCountOk;
            }
            // Only "!=" changes the outcome by inverting it. Every other label, including numeric
            // ones like ">", behaves like "==".
            if ("==".equals(operator)) {
                AdLog.debug("ConfigSegment", "Evaluate GameCore : " + result);
                return result;
            } else if ("!=".equals(operator)) {
                AdLog.debug("ConfigSegment", "Evaluate GameCore : " + !result);
                return !result;
            } else {
                AdLog.debug("ConfigSegment", "Evaluate GameCore : " + result);
                return result;
            }
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate gameCore failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateMemoryControl(AdPriorityEntry rule) {
        try {
            JSONObject memoryControl = (JSONObject) rule.getValue();
            String operator = rule.getLabel();
            String logic = memoryControl.getString("memoryControl");
            double ramThreshold = memoryControl.getDouble("ram");
            double romThreshold = memoryControl.getDouble("rom");

            boolean result;
            double currentRam = DeviceInfo.getAvailableAppMemory();
            double currentRom = DeviceInfo.getAvailableDeviceMemory();
            // Each memory check passes when the current figure is strictly below its threshold.
            boolean ramOk = this.compareNumber(currentRam, ramThreshold, "<");
            boolean romOk = this.compareNumber(currentRom, romThreshold, "<");
            if ("and".equals(logic)) {
                result = ramOk && romOk;
            } else if ("or".equals(logic)) {
                result = ramOk || romOk;
            } else {
                result = ramOk && romOk;
            }

            if ("==".equals(operator)) {
                AdLog.debug("ConfigSegment", "Evaluate memoryControl : " + result);
                return result;
            } else if ("!=".equals(operator)) {
                AdLog.debug("ConfigSegment", "Evaluate memoryControl : " + !result);
                return !result;
            } else {
                AdLog.debug("ConfigSegment", "Evaluate memoryControl : " + result);
                return result;
            }
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate memoryControl failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateDeviceModule(AdPriorityEntry rule, Context context) {
        try {
            List modules = (List) rule.getValue();
            String currentModel = DeviceInfo.getDeviceModel();
            String operator = rule.getLabel();
            // Membership uses exact, case-sensitive List.contains. An empty list never contains
            // the model.
            boolean result = modules.contains(currentModel);
            // Unlike gameCore and memoryControl, any label other than "==" or "!=" makes this rule
            // fail.
            if ("==".equals(operator)) {
                AdLog.debug("ConfigSegment", "Evaluate deviceModule : " + result);
                return result;
            } else if ("!=".equals(operator)) {
                AdLog.debug("ConfigSegment", "Evaluate deviceModule : " + !result);
                return !result;
            } else {
                return false;
            }
        } catch (Exception e) {
            AdLog.debug("ConfigSegment", "Evaluate deviceModule failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateCustom(AdPriorityEntry rule, Context context) {
        try {
            Object expectedCustom = rule.getValue();
            String actualCustom = DeviceInfo.getReservedString(context);
            String operator = rule.getLabel();
            // The expected value is compared through toString, so a numeric custom value 5 is
            // matched as the string "5". A null on either side throws, and the catch returns
            // false.
            return this.matchString(actualCustom, expectedCustom.toString(), operator);
        } catch (Exception e) {
            AdLog.debug("Evaluate custom failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean matchWithOperator(String actual, String expected, String operator) {
        // For example, actual "2.10" with expected "2.9" and ">=" gives cmp 1, so the result is
        // true. An unknown label falls back to equality.
        int cmp = this.compareVersion(actual, expected);
        switch (operator) {
            case "==":
                return cmp == 0;
            case "!=":
                return cmp != 0;
            case ">":
                return cmp > 0;
            case "<":
                return cmp < 0;
            case ">=":
                return cmp >= 0;
            case "<=":
                return cmp <= 0;
            default:
                return cmp == 0;
        }
    }

    public final int compareVersion(String v1, String v2) {
        try {
            // Parts are compared as integers, and the shorter version is padded with zeros. So
            // "1.10" > "1.9", and "2.0" equals "2".
            String[] parts1 = v1.split("\\.");
            String[] parts2 = v2.split("\\.");
            int maxLen = Math.max(parts1.length, parts2.length);
            for (int i = 0; i < maxLen; i++) {
                int num2;
                int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
                if (i < parts2.length) {
                    num2 = Integer.parseInt(parts2[i]);
                } else {
                    num2 = 0;
                }
                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            }
            return 0;
        } catch (Exception e) {
            // When a part is not an integer, as in "1.0-beta", the whole strings are compared
            // lexicographically instead.
            return v1.compareTo(v2);
        }
    }

    public final boolean matchString(String actual, String expected, String operator) {
        // Unknown labels, including numeric ones like ">", fall back to exact equality.
        switch (operator) {
            case "==":
                return actual.equals(expected);
            case "!=":
                return !actual.equals(expected);
            case "contains":
                return actual.contains(expected);
            case "startsWith":
                return actual.startsWith(expected);
            case "endsWith":
                return actual.endsWith(expected);
            default:
                return actual.equals(expected);
        }
    }

    public final boolean compareNumber(double actual, double expected, String operator) {
        switch (operator) {
            case "==":
                // Equality allows a tolerance of 0.0001. So 3.00005 == 3 is true, while 3.0002 ==
                // 3 is false.
                return Math.abs(actual - expected) < 0.0001D;
            case "!=":
                return Math.abs(actual - expected) >= 0.0001D;
            case ">":
                return actual > expected;
            case "<":
                return actual < expected;
            case ">=":
                return actual >= expected;
            case "<=":
                return actual <= expected;
            default:
                return Math.abs(actual - expected) < 0.0001D;
        }
    }
}
