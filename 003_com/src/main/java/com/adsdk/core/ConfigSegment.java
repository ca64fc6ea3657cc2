/*
 * Turns a JSON array of targeting rules into groups keyed by priority, then decides whether the
 * current app and device state satisfies them. The constructor parses the rules once through
 * parseRules and parseRule into AdNetworkEntry objects. In each entry the name picks the check,
 * the value holds what is expected, and the label is read back as the operator. isMatched passes
 * each entry to evaluateRule, which dispatches to one evaluate method per rule name. Those methods
 * read current values from DeviceInfoUtils and compare them through shared helpers for versions,
 * strings, numbers and begin/end ranges. Every evaluate method turns an exception into false, so a
 * bad rule fails its group instead of aborting the check.
 */
package com.adsdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigSegment {
    private static final String TAG = "ConfigSegment";

    public final JSONArray rawRules;
    public final AdConfig metadata;
    public final String segmentId;
    /**
     * Maps each priority to the rules that share it; a rule with no priority key lands in group 1.
     * The map is empty when the array is null or empty, or when it holds no recognised rule.
     */
    public final Map<Integer, List<AdNetworkEntry>> rulesByType;

    public ConfigSegment(JSONArray rawRules, AdConfig metadata, String segmentId) {
        this.rawRules = rawRules;
        this.metadata = metadata;
        this.segmentId = segmentId;
        // parseRules runs inside the constructor, which works only because it reads nothing but
        // its argument and the constant tag.
        this.rulesByType = parseRules(rawRules);
    }

    public JSONArray getRawRules() {
        return rawRules;
    }

    public AdConfig getMetadata() {
        return metadata;
    }

    public String getSegmentId() {
        return segmentId;
    }

    // Rules are grouped by priority; the segment matches when every rule of any one group passes.
    public boolean isMatched(Context context) {
        // With no parsed rules the segment never matches, so an empty or wholly unparseable rule
        // list disables it.
        if (rulesByType.isEmpty()) {
            return false;
        }

        // Groups are ORed and rules inside a group are ANDed. HashMap order cannot change the
        // result, because the first passing group returns. Example: group 1 {channel == x} and
        // group 2 {session >= 3, installDay <= 7}; a device on channel y with 5 sessions and 2
        // install days matches through group 2.
        for (List<AdNetworkEntry> rules : rulesByType.values()) {
            boolean matched = true;
            for (AdNetworkEntry rule : rules) {
                // The first failing rule ends its group, so later rules in that group are neither
                // evaluated nor logged.
                if (!evaluateRule(rule, context)) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects, without duplicates, the names of parsed rules that AdKeyFilter accepts; an empty
     * set comes back when nothing was parsed.
     */
    public Set<String> getVariableRuleTypes() {
        Set<String> result = new HashSet<>();
        if (rulesByType.isEmpty()) {
            return result;
        }

        try {
            for (List<AdNetworkEntry> rules : rulesByType.values()) {
                for (AdNetworkEntry rule : rules) {
                    String name = rule.getName();
                    if (name != null && AdKeyFilter.isWhitelisted(name)) {
                        result.add(name);
                    }
                }
            }
        } catch (Exception e) {
            // On any failure the names gathered so far are still logged and returned.
            Logger.log("Check variable rules failed: " + e.getMessage());
        }

        Logger.log(TAG, "getVariableRuleTypes : " + result);

        return result;
    }


    /**
     * Keeps array order inside each priority group. Each element is handled on its own: a
     * non-object element or a malformed rule is logged and skipped, and an element that parseRule
     * rejects is dropped, so one bad rule never discards the rest.
     */
    public final Map<Integer, List<AdNetworkEntry>> parseRules(JSONArray array) {
        Map<Integer, List<AdNetworkEntry>> result = new HashMap<>();
        if (array == null || array.length() == 0) {
            return result;
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                AdNetworkEntry entry = parseRule(array.getJSONObject(i));
                if (entry == null) {
                    continue;
                }

                int priority = entry.getPriority();
                List<AdNetworkEntry> group = result.get(priority);
                if (group == null) {
                    group = new ArrayList<>();
                    result.put(priority, group);
                }
                group.add(entry);
            } catch (Exception e) {
                Logger.log(TAG, "Parse segment rule failed: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Recognises one rule kind per object by testing keys in a fixed order, so an object holding
     * both appVersion and channel becomes an appVersion rule only. priority defaults to 1 and the
     * operator, read from the rule key, defaults to ==. Returns null for null, empty or unknown
     * objects; a wrong type under a known key throws JSONException to parseRules.
     */
    public final AdNetworkEntry parseRule(JSONObject item) throws JSONException {
        if (item == null || item.length() == 0) {
            return null;
        }

        int priority = item.optInt("priority", 1);
        String operator = item.optString("rule", "==");

        if (item.has("appVersion")) {
            // appVersion keeps the raw JSON value: either a scalar compared directly or an object
            // with begin and end that matchesValue treats as a range. installDay, installHour and
            // session below work the same way.
            return new AdNetworkEntry("appVersion", item.get("appVersion"), operator, priority);
        }
        if (item.has("channel")) {
            // channel and campaign are read with getString, so evaluateChannel and
            // evaluateCampaign can cast the value to String.
            return new AdNetworkEntry("channel", item.getString("channel"), operator, priority);
        }
        if (item.has("campaign")) {
            return new AdNetworkEntry("campaign", item.getString("campaign"), operator, priority);
        }
        if (item.has("installDay")) {
            return new AdNetworkEntry("installDay", item.get("installDay"), operator, priority);
        }
        if (item.has("installHour")) {
            return new AdNetworkEntry("installHour", item.get("installHour"), operator, priority);
        }
        if (item.has("session")) {
            return new AdNetworkEntry("session", item.get("session"), operator, priority);
        }
        if (item.has("gameCore")) {
            // gameCore and memoryControl keep the whole object, because their evaluators read
            // several sibling keys besides the combine mode stored under the rule key itself.
            return new AdNetworkEntry("gameCore", item, operator, priority);
        }
        if (item.has("memoryControl")) {
            return new AdNetworkEntry("memoryControl", item, operator, priority);
        }
        if (item.has("deviceModule")) {
            // deviceModule must be a JSON array; its entries are read as strings into a list that
            // evaluateDeviceModule tests for exact membership.
            JSONArray modules = item.getJSONArray("deviceModule");
            List<String> moduleList = new ArrayList<>();
            for (int i = 0; i < modules.length(); i++) {
                moduleList.add(modules.getString(i));
            }
            return new AdNetworkEntry("deviceModule", moduleList, operator, priority);
        }
        if (item.has("custom")) {
            return new AdNetworkEntry("custom", item.get("custom"), operator, priority);
        }
        // An object with none of the known keys yields no rule rather than an error.
        return null;
    }

    /**
     * A null rule, or a name outside the ten handled here, counts as a failed rule and so fails
     * its whole group in isMatched.
     */
    public final boolean evaluateRule(AdNetworkEntry rule, Context context) {
        if (rule == null) {
            return false;
        }

        switch (rule.getName()) {
            case "appVersion":
                return evaluateAppVersion(rule, context);
            case "channel":
                return evaluateChannel(rule, context);
            case "campaign":
                return evaluateCampaign(rule, context);
            case "installDay":
                return evaluateInstallDay(rule, context);
            case "installHour":
                return evaluateInstallHour(rule, context);
            case "session":
                return evaluateSession(rule, context);
            case "gameCore":
                return evaluateGameCore(rule, context);
            case "memoryControl":
                return evaluateMemoryControl(rule);
            case "deviceModule":
                return evaluateDeviceModule(rule, context);
            case "custom":
                return evaluateCustom(rule, context);
            default:
                return false;
        }
    }

    /**
     * The app version goes through matchesValue, so the rule may hold a single version with an
     * operator or a begin/end range. Example: {begin "2.0", end "2.5"} with == matches 2.3 but not
     * 2.10, since the parts compare as numbers and 10 > 5.
     */
    public final boolean evaluateAppVersion(AdNetworkEntry rule, Context context) {
        try {
            String current = DeviceInfoUtils.getAppVersion(context);
            boolean result = matchesValue(current, rule.getValue(), rule.getLabel());
            Logger.log(TAG, "Evaluate appVersion : " + result);
            return result;
        } catch (Exception e) {
            Logger.log(TAG, "Evaluate appVersion failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateChannel(AdNetworkEntry rule, Context context) {
        try {
            String expected = (String) rule.getValue();
            String current = DeviceInfoUtils.getChannel(context);

            // Besides == and !=, channels can be tested with contains, startsWith and endsWith;
            // any other operator falls back to equality.
            boolean result = matchesString(current, expected, rule.getLabel());
            Logger.log(TAG, "Evaluate Channel : " + result);
            return result;
        } catch (Exception e) {
            Logger.log(TAG, "Evaluate channel failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateCampaign(AdNetworkEntry rule, Context context) {
        try {
            String expected = (String) rule.getValue();
            // Same string comparison as evaluateChannel, applied to the campaign value from
            // DeviceInfoUtils.
            String current = DeviceInfoUtils.getCampaign(context);

            boolean result = matchesString(current, expected, rule.getLabel());
            Logger.log(TAG, "Evaluate Campaign : " + result);
            return result;
        } catch (Exception e) {
            Logger.log(TAG, "Evaluate campaign failed: " + e.getMessage());
            return false;
        }
    }

    public final boolean evaluateInstallDay(AdNetworkEntry rule, Context context) {
        try{
        // The count is turned into text so it can reuse the version comparison. A whole number
        // such as 12 checked against a rule value of 7 is a single part and compares as 12 > 7,
        // not in text order where "12" sorts below "7".
        String current = String.valueOf(DeviceInfoUtils.getInstallDays(context));
        boolean result = matchesValue(current, rule.getValue(), rule.getLabel());
        Logger.log(TAG, "Evaluate InstallDay : " + result);
        return result;}catch (Exception e) {
        Logger.log(TAG, "Evaluate installDay failed: " + e.getMessage());
        return false;
        }
    }

    public final boolean evaluateInstallHour(AdNetworkEntry rule, Context context) {
        try{
        // Uses the cached hour count from DeviceInfoUtils and the same path as installDay.
        String current = String.valueOf(DeviceInfoUtils.getInstallHoursCached(context));
        boolean result = matchesValue(current, rule.getValue(), rule.getLabel());
        Logger.log(TAG, "Evaluate InstallHour : " + result);
        return result;}catch (Exception e) {
        Logger.log(TAG, "Evaluate installHour failed: " + e.getMessage());
        return false;
        }
    }

    public final boolean evaluateSession(AdNetworkEntry rule, Context context) {
        try{
        // The launch count follows the same matchesValue path, so a value of {begin 3} means at
        // least three launches.
        String current = String.valueOf(DeviceInfoUtils.getLaunchCount(context));
        boolean result = matchesValue(current, rule.getValue(), rule.getLabel());
        Logger.log(TAG, "Evaluate Session : " + result);
        return result;
        }catch (Exception e) {
            Logger.log(TAG, "Evaluate session failed: " + e.getMessage());
            return false;
        }
    }


    /**
     * Builds one sub-result for each configured key, pairing it with the device reading passed on
     * the same line. Each sub-result is true when the reading is at least the configured number or
     * falls inside its begin/end range. The gameCore key picks and or or; any other value combines
     * with and. The operator != inverts the combined result, and other operators leave it
     * unchanged.
     */
    public final boolean evaluateGameCore(AdNetworkEntry rule, Context context) {
        try{
        JSONObject config = (JSONObject) rule.getValue();
        String ruleType = rule.getLabel();
        String combineType = config.getString("gameCore");

        double currentDeviceTier = DeviceInfoUtils.getDeviceTier(context);
        double currentFreeMemoryScore = DeviceInfoUtils.getFreeMemoryScore(context);
        double currentFreeStorageScore = DeviceInfoUtils.getFreeStorageScore(context);

        List<Boolean> subResults = new ArrayList<>(3);
        addGameCoreSubRule(config, "passLevels", currentDeviceTier, subResults);
        addGameCoreSubRule(config, "playMinutes", currentFreeMemoryScore, subResults);
        addGameCoreSubRule(config, "payCounts", currentFreeStorageScore, subResults);

        // This guard is needed because an and-fold over an empty list would give true.
        if (subResults.isEmpty()) {
            Logger.log(TAG, "Evaluate GameCore : false, no sub rules configured");
            return false;
        }

        boolean originalResult;
        if ("and".equals(combineType)) {
            originalResult = true;
            for (Boolean r : subResults) originalResult = originalResult && r;
        } else if ("or".equals(combineType)) {
            originalResult = false;
            for (Boolean r : subResults) originalResult = originalResult || r;
        } else {
            originalResult = true;
            for (Boolean r : subResults) originalResult = originalResult && r;
        }

        if ("==".equals(ruleType)) {
            Logger.log(TAG, "Evaluate GameCore : " + originalResult);
            return originalResult;
        } else if ("!=".equals(ruleType)) {
            Logger.log(TAG, "Evaluate GameCore : " + !originalResult);
            return !originalResult;
        }

        Logger.log(TAG, "Evaluate GameCore : " +originalResult);
        return originalResult;}catch (Exception e) {
        Logger.log(TAG, "Evaluate gameCore failed: " + e.getMessage());
        return false;
        }
    }

    /**
     * Skips keys that are absent, JSON null, blank or the text null, so only configured keys add a
     * result. A present value that is neither numeric nor a range makes parseDouble throw, and
     * evaluateGameCore then returns false.
     */
    public final void addGameCoreSubRule(JSONObject config, String key, double current, List<Boolean> output) {
        if (!config.has(key)) {
            return;
        }

        Object expected = config.opt(key);
        if (expected == null) {
            return;
        }

        String expectedText = String.valueOf(expected).trim();
        if (expectedText.isEmpty() || "null".equalsIgnoreCase(expectedText)) {
            return;
        }

        // Sub-rules always compare with >=, whatever the rule's own operator is.
        output.add(matchesNumber(current, expected, ">="));
    }

    /**
     * Both ram and rom must be numbers, or getDouble throws and the rule fails. Each check passes
     * when its reading is strictly below its threshold, and the two combine as in gameCore.
     * Example: ram 200, rom 1000, app memory 150 and device memory 5000 give true with or and
     * false with and.
     */
    public final boolean evaluateMemoryControl(AdNetworkEntry rule) {
        try{
        JSONObject config = (JSONObject) rule.getValue();
        String ruleType = rule.getLabel();
        String combineType = config.getString("memoryControl");

        double expectedRam = config.getDouble("ram");
        double expectedRom = config.getDouble("rom");

        double currentAppMemory = DeviceInfoUtils.getAppAvailableMemory();
        double currentDeviceMemory = DeviceInfoUtils.getDeviceAvailableMemory();

        boolean ramResult = compareNumbers(currentAppMemory, expectedRam, "<");
        boolean romResult = compareNumbers(currentDeviceMemory, expectedRom, "<");

        boolean originalResult;
        if ("and".equals(combineType)) {
            originalResult = ramResult && romResult;
        } else if ("or".equals(combineType)) {
            originalResult = ramResult || romResult;
        } else {
            originalResult = ramResult && romResult;
        }

        if ("==".equals(ruleType)) {
            Logger.log(TAG, "Evaluate memoryControl : " + originalResult);
            return originalResult;
        } else if ("!=".equals(ruleType)) {
            Logger.log(TAG, "Evaluate memoryControl : " + !originalResult);
            return !originalResult;
        }

        Logger.log(TAG, "Evaluate memoryControl : " + originalResult);
        return originalResult;}catch (Exception e){
            Logger.log(TAG, "Evaluate memoryControl failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Matches when the device model appears exactly in the configured list. == returns that result
     * and != its opposite; any other operator makes the rule fail.
     */
    public final boolean evaluateDeviceModule(AdNetworkEntry rule, Context context) {
        try{
        List<String> expectedModels = (List<String>) rule.getValue();
        String currentDeviceModel = DeviceInfoUtils.getDeviceModel();
        String ruleType = rule.getLabel();

        boolean originalResult = expectedModels.contains(currentDeviceModel);

        if ("==".equals(ruleType)) {
            Logger.log(TAG, "Evaluate deviceModule : " + originalResult);
            return originalResult;
        } else if ("!=".equals(ruleType)) {
            Logger.log(TAG, "Evaluate deviceModule : " + !originalResult);
            return !originalResult;
        }

        return false;}catch (Exception e) {
        Logger.log(TAG, "Evaluate deviceModule failed: " + e.getMessage());
        return false;
        }
    }

    /**
     * Compares the string form of the configured value with the value from
     * DeviceInfoUtils.getEmptyValue using matchesString, so the string operators apply; unlike the
     * other evaluators it logs no result line.
     */
    public final boolean evaluateCustom(AdNetworkEntry rule, Context context) {
        try{
        Object expected = rule.getValue();
        String current = DeviceInfoUtils.getEmptyValue(context);
        String operator = rule.getLabel();
        return matchesString(current, expected.toString(), operator);
        }catch (Exception e) {
        Logger.log("Evaluate custom failed: " + e.getMessage());
        return false;
        }

    }

    /**
     * Maps the sign of compareVersions onto the operator; an unknown operator, including
     * string-only ones such as contains, behaves as ==.
     */
    public final boolean compareWithOperator(String current, String expected, String operator) {
        int compare = compareVersions(current, expected);
        switch (operator) {
            case ">":
                return compare > 0;
            case ">=":
                return compare >= 0;
            case "<":
                return compare < 0;
            case "<=":
                return compare <= 0;
            case "==":
                return compare == 0;
            case "!=":
                return compare != 0;
            default:
                return compare == 0;
        }
    }

    /**
     * A JSONObject value is a range: the result is inRange, flipped when the operator is !=, and
     * operators such as > are ignored for ranges. Example: current 5, {end 3} and != give inRange
     * false, so the result is true. Any other value is compared as text with compareWithOperator.
     */
    public final boolean matchesValue(String current, Object value, String operator) {
        if (value instanceof JSONObject) {
            JSONObject rangeValue = (JSONObject) value;
            // Blank or null bounds count as absent, so {begin "", end 4} acts as a plain upper
            // bound.
            String begin = trimToNull(rangeValue.opt("begin"));
            String end = trimToNull(rangeValue.opt("end"));
            boolean inRange = inVersionRange(current, begin, end);
            return "!=".equals(operator) != inRange;
        }

        return compareWithOperator(current, String.valueOf(value), operator);
    }


    /**
     * Both bounds are inclusive, and having no bound at all means no match. A reversed range logs
     * a warning and fails, and equal bounds demand an exact version. Example: begin 1.2 and end
     * 1.4 accept 1.2, 1.3.5 and 1.4 but not 1.4.1.
     */
    public final boolean inVersionRange(String version, String begin, String end) {
        boolean hasBegin = begin != null;
        boolean hasEnd = end != null;

        if (!hasBegin && !hasEnd) {
            return false;
        }

        if (hasBegin && !hasEnd) {
            return compareVersions(version, begin) >= 0;
        }

        if (!hasBegin) {
            return compareVersions(version, end) <= 0;
        }

        int boundCompare = compareVersions(begin, end);
        if (boundCompare > 0) {
            Logger.warn(TAG, "Invalid appVersion range, begin > end: " + begin + " > " + end);
            return false;
        }
        if (boundCompare == 0) {
            return compareVersions(version, begin) == 0;
        }

        return compareVersions(version, begin) >= 0 && compareVersions(version, end) <= 0;
    }

    // Compares dot-separated numeric parts; falls back to plain string order if a part is not a number.
    public final int compareVersions(String v1, String v2) {
        // Missing trailing parts count as 0, so 1.2 equals 1.2.0, and 1.10 ranks above 1.9. An
        // empty or out-of-range part makes parseInt throw and switches to text order, where 1.10
        // sorts below 1.9.
        try {
            String[] parts1 = v1.split("\\.");
            String[] parts2 = v2.split("\\.");

            int maxLength = Math.max(parts1.length, parts2.length);

            for (int i = 0; i < maxLength; i++) {
                int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
                int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

                if (num1 != num2) {
                    return Integer.compare(num1, num2);
                }
            }

            return 0;
        } catch (Exception e) {
            return v1.compareTo(v2);
        }
    }

    /**
     * Calls methods on current, so a null current throws and the calling evaluator's catch returns
     * false. Unknown operators, including numeric ones like >=, fall back to equality.
     */
    public final boolean matchesString(String current, String expected, String operator) {
        switch (operator) {
            case "==":
                return current.equals(expected);
            case "!=":
                return !current.equals(expected);
            case "contains":
                return current.contains(expected);
            case "startsWith":
                return current.startsWith(expected);
            case "endsWith":
                return current.endsWith(expected);
            default:
                return current.equals(expected);
        }
    }

    /**
     * Equality uses a 0.0001 tolerance, so 2.00005 == 2 is true; the default branch treats an
     * unknown operator as that tolerant ==.
     */
    public final boolean compareNumbers(double current, double expected, String operator) {
        switch (operator) {
            case ">":
                return current > expected;
            case ">=":
                return current >= expected;
            case "<":
                return current < expected;
            case "<=":
                return current <= expected;
            case "==":
                return Math.abs(current - expected) < 0.0001;
            case "!=":
                return Math.abs(current - expected) >= 0.0001;
            default:
                return Math.abs(current - expected) < 0.0001;
        }
    }

    /**
     * Range objects go to inNumericRange, with the same != flip as matchesValue. Scalars are
     * parsed from their text form, so a numeric string such as "3" works and a non-numeric one
     * throws NumberFormatException.
     */
    public final boolean matchesNumber(double current, Object value, String operator) {
        if (value instanceof JSONObject) {
            JSONObject rangeValue = (JSONObject) value;
            Double begin = parseDoubleOrNull(rangeValue.opt("begin"));
            Double end = parseDoubleOrNull(rangeValue.opt("end"));
            boolean inRange = inNumericRange(current, begin, end);
            return "!=".equals(operator) != inRange;
        }

        return compareNumbers(current, Double.parseDouble(String.valueOf(value)), operator);
    }


    /**
     * Bounds are inclusive; begin 2 and end 5 accept 2, 3.5 and 5. Bounds closer than 0.0001
     * require current to lie within 0.0001 of begin, and a reversed range fails with a warning.
     */
    public final boolean inNumericRange(double current, Double begin, Double end) {
        boolean hasBegin = begin != null;
        boolean hasEnd = end != null;

        if (!hasBegin && !hasEnd) {
            return false;
        }

        if (hasBegin && !hasEnd) {
            return current >= begin;
        }

        if (!hasBegin) {
            return current <= end;
        }

        if (begin > end) {
            Logger.warn(TAG, "Invalid numeric range, begin > end: " + begin + " > " + end);
            return false;
        }
        if (Math.abs(begin - end) < 0.0001) {
            return Math.abs(current - begin) < 0.0001;
        }

        return current >= begin && current <= end;
    }


    /**
     * Absent, blank and null-text bounds become null, meaning no bound; anything else must parse
     * as a double or the call throws.
     */
    public final Double parseDoubleOrNull(Object value) {
        if (value == null) {
            return null;
        }

        String text = String.valueOf(value).trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return null;
        }

        return Double.parseDouble(text);
    }

    /**
     * Returns the trimmed text, with absent, blank or literal null (in any case) mapped to null,
     * so that inVersionRange treats that bound as missing.
     */
    public final String trimToNull(Object value) {
        if (value == null) {
            return null;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty() || "null".equalsIgnoreCase(text)) {
            return null;
        }
        return text;
    }

}
