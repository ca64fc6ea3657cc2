/*
 * Watches a chosen set of device and install values (campaign, channel, install days and others)
 * and tells registered listeners when one of them changes. setMonitoredRules replaces the set and
 * refills ruleCache with the current values. Later, checkAllRules re-reads each monitored value,
 * compares it with the cache, stores any change and notifies every listener. Checks run only when
 * checkAllRules is called; startMonitoring just sets the rules and logs, and stopMonitoring only
 * logs. monitoredRules is guarded by locking on itself, while listeners and ruleCache are
 * concurrent collections.
 */
package com.adsdk.core;

import android.content.Context;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RuleMonitor {

    public static RuleMonitor instance;
    public final Context appContext;
    public final CopyOnWriteArrayList<RuleChangeListener> listeners;
    public final Map<String, Object> ruleCache;
    public final Set<String> monitoredRules = new HashSet<>();

    public RuleMonitor(Context context) {
        this.appContext = context.getApplicationContext();
        this.listeners = new CopyOnWriteArrayList<>();
        this.ruleCache = new ConcurrentHashMap<>();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized RuleMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new RuleMonitor(context);
        }
        return instance;
    }

    public void setMonitoredRules(Set ruleTypes) {
        synchronized (monitoredRules) {
            // A null or empty argument leaves no monitored rules and therefore an empty cache.
            monitoredRules.clear();
            if (ruleTypes != null && !ruleTypes.isEmpty()) {
                monitoredRules.addAll(ruleTypes);
            }

            Logger.info("Monitored rule types set to: " + monitoredRules);

            // This call runs while the lock is still held; Java monitors are reentrant, so taking
            // the same lock again in refreshCache does not block.
            refreshCache();
        }
    }

    public void addListener(RuleChangeListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeListener(RuleChangeListener listener) {
        listeners.remove(listener);
    }

    public void startMonitoring(Set categories) {
        // A null or empty set keeps the current rules instead of clearing them, unlike a direct
        // call to setMonitoredRules.
        if (categories != null && !categories.isEmpty()) {
            setMonitoredRules(categories);
        }

        if (monitoredRules.isEmpty()) {
            Logger.info("No rules to monitor, skipping start monitoring");
            return;
        }

        Logger.info("Monitoring initialized for rules: " + monitoredRules);
    }

    public void stopMonitoring() {
        Logger.info("Monitoring stopped");
    }

    public void checkAllRules() {
        try {
            checkVariableRules();
        } catch (Exception e) {
            Logger.error("Trigger all rule checks failed: " + e.getMessage());
        }
    }

    public final void refreshCache() {
        synchronized (monitoredRules) {
            // The cache is cleared first. A type whose value is now null, or fails to load, has no
            // entry, so its next non-null value is reported as a change from null.
            ruleCache.clear();
            for (String ruleType : monitoredRules) {
                try {
                    Object value = fetchRuleValue(ruleType);
                    if (value != null) {
                        ruleCache.put(ruleType, value);
                        Logger.info("Initialized cache for rule: " + ruleType + " = " + value);
                    }
                } catch (Exception e) {
                    Logger.error("Init cache for rule " + ruleType + " failed: " + e.getMessage());
                }
            }
        }
    }

    public final Object fetchRuleValue(String ruleType) {
        // Unknown types return null, so they are never cached and never reported.
        switch (ruleType) {
            case "campaign":
                return DeviceInfoUtils.getCampaign(appContext);
            case "channel":
                return DeviceInfoUtils.getChannel(appContext);
            case "gameCore":
                return DeviceInfoUtils.getDeviceStateKey(appContext);
            case "memoryControl":
                return DeviceInfoUtils.getMemoryStateKey();
            case "installDay":
                return DeviceInfoUtils.getInstallDays(appContext);
            case "installHour":
                return DeviceInfoUtils.getInstallHoursCached(appContext);
            case "custom":
                return DeviceInfoUtils.getEmptyValue(appContext);
            default:
                return null;
        }
    }

    public final void checkVariableRules() {
        try {
            synchronized (monitoredRules) {
                if (monitoredRules.isEmpty()) {
                    return;
                }

                for (String ruleType : monitoredRules) {
                    checkSingleRule(ruleType);
                }
            }
        } catch (Exception e) {
            Logger.error("Check variable rules failed: " + e.getMessage());
        }
    }

    public final void checkSingleRule(String ruleType) {
        try {
            Object currentValue = fetchRuleValue(ruleType);
            // A value that disappears returns here, so a change to null is not reported and the
            // old cached value stays.
            if (currentValue == null) {
                return;
            }

            Object oldValue = ruleCache.get(ruleType);

            if (isValueChanged(oldValue, currentValue)) {
                ruleCache.put(ruleType, currentValue);

                notifyRuleChanged(ruleType, oldValue, currentValue);
            }
        } catch (Exception e) {
            Logger.error("Check single rule " + ruleType + " failed: " + e.getMessage());
        }
    }

    public final boolean isValueChanged(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) {
            return false;
        }

        if (oldValue == null || newValue == null) {
            return true;
        }

        // Numbers are compared with a small tolerance
        if (oldValue instanceof Number && newValue instanceof Number) {
            // Two numbers count as changed only when they differ by more than 0.0001, so 3 and
            // 3.00005 are equal while 3 and 3.001 differ; values of other types are compared with
            // equals.
            double oldVal = ((Number) oldValue).doubleValue();
            double newVal = ((Number) newValue).doubleValue();
            return Math.abs(oldVal - newVal) > 0.0001;
        }

        return !oldValue.equals(newValue);
    }

    public final void notifyRuleChanged(String ruleType, Object oldValue, Object newValue) {
        Logger.info(String.format("Variable rule changed: %s from %s to %s", ruleType, oldValue, newValue));

        for (RuleChangeListener listener : listeners) {
            // Each listener gets onRuleChanged and then onNeedReevaluate; an exception from one
            // listener is logged and the loop moves on to the next.
            try {
                listener.onRuleChanged(ruleType, oldValue, newValue);
                listener.onNeedReevaluate(ruleType);
            } catch (Exception e) {
                Logger.error("Notify rule changed failed: " + e.getMessage());
            }
        }
    }

}
