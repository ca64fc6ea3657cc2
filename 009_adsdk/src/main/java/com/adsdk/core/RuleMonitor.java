/*
 * Watches a set of named rule types and notifies listeners when a freshly fetched value differs
 * from the cached one. setMonitoredRules replaces the set and re-seeds the cache, so only later
 * changes are reported. startMonitoring then schedules self-repeating tasks on a main-looper
 * handler: one every five minutes for every rule except installHour, and one every minute for
 * installHour. Each change triggers onRuleChanged and then onNeedReevaluate on every listener.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls the monitored rule types and notifies listeners when a rule's value changes.
 */
public class RuleMonitor {
    /**
     * 300000 ms between variable-rule checks.
     */
    private static final long POLL_INTERVAL = 5 * 60 * 1000L;
    /**
     * 60000 ms between installHour checks.
     */
    private static final long HOUR_POLL_INTERVAL = 60 * 1000L;

    public static RuleMonitor instance;

    public final Context context;
    public final Handler handler;
    public final Set<String> monitoredRules;
    /**
     * Copy-on-write, so listeners can be added or removed while notifyRuleChanged is iterating
     * over them.
     */
    public final CopyOnWriteArrayList<RuleListener> listeners;

    // Variable-rule cache (used by polling tasks)
    public final Map<String, Object> cache;

    // Polling task handles for lifecycle management.
    public Runnable rulePollTask;
    public Runnable hourCheckTask;

    public RuleMonitor(Context context) {
        this.monitoredRules = new HashSet<>();
        // Only the application context is kept, so the singleton does not hold on to an activity.
        this.context = context.getApplicationContext();
        // Bound to the main looper, so both polling tasks run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.listeners = new CopyOnWriteArrayList<>();
        this.cache = new ConcurrentHashMap<>();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance.
     */
    public static synchronized RuleMonitor getInstance(Context context) {
        if (instance == null) {
            instance = new RuleMonitor(context);
        }
        return instance;
    }

    /**
     * Replaces the rule types that should actively participate in polling.
     */
    public void setMonitoredRules(Set<String> rules) {
        // A null or empty set clears monitoring. The cache is rebuilt under the same lock, so a
        // variable-rule check never pairs the new set with the old baseline.
        synchronized (monitoredRules) {
            monitoredRules.clear();
            if (rules != null && !rules.isEmpty()) {
                monitoredRules.addAll(rules);
            }
            AdLog.debug("Monitored rule types set to: " + monitoredRules);
            refreshCaches();
        }
    }

    /** Registers a listener for rule change callbacks. */
    public void addListener(RuleListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /** Unregisters a rule change listener. */
    public void removeListener(RuleListener listener) {
        listeners.remove(listener);
    }

    /** Starts all configured polling tasks. */
    public void startMonitoring(Set<String> rules) {
        // A null or empty argument keeps the rules already set, so a restart with null resumes the
        // previous set.
        if (rules != null && !rules.isEmpty()) {
            setMonitoredRules(rules);
        }
        // Existing tasks are cancelled first, so a restart never leaves two copies of a task
        // scheduled.
        stopMonitoring();
        if (monitoredRules.isEmpty()) {
            AdLog.debug("No rules to monitor, skipping start monitoring");
            return;
        }
        AdLog.debug("Starting monitoring for rules: " + monitoredRules);
        startRulePolling();
        // Rules {installDay, installHour} start both tasks; {installHour} alone starts only the
        // minute task, because startRulePolling returns early.
        if (monitoredRules.contains("installHour")) {
            startHourPolling();
        }
    }

    /** Stops all polling tasks. */
    public void stopMonitoring() {
        // Nulling the handles lets later starts tell whether a task is still scheduled.
        if (rulePollTask != null) {
            handler.removeCallbacks(rulePollTask);
            rulePollTask = null;
        }
        if (hourCheckTask != null) {
            handler.removeCallbacks(hourCheckTask);
            hourCheckTask = null;
        }
        AdLog.debug("Monitoring stopped");
    }

    public final void refreshCaches() {
        synchronized (monitoredRules) {
            // A rule whose fetch returns null or throws gets no baseline, so its first non-null
            // poll counts as a change from null.
            cache.clear();
            for (String ruleType : monitoredRules) {
                try {
                    Object value = fetchRuleValue(ruleType);
                    if (value != null) {
                        cache.put(ruleType, value);
                        AdLog.debug("Initialized cache for rule: " + ruleType + " = " + value);
                    }
                } catch (Exception e) {
                    AdLog.error("Init cache for rule " + ruleType + " failed: " + e.getMessage());
                }
            }
        }
    }

    public final Object fetchRuleValue(String ruleType) {
        // Unknown rule types map to null, so they are never cached or reported.
        switch (ruleType) {
            case "installDay":
                return DeviceInfo.getInstallDays(context);
            case "installHour":
                return DeviceInfo.getInstallHoursCached(context);
            case "memoryControl":
                return DeviceInfo.getMemoryStatus();
            case "gameCore":
                return DeviceInfo.getDeviceStatus(context);
            case "custom":
                return DeviceInfo.getReservedString(context);
            default:
                return null;
        }
    }

    public final void startRulePolling() {
        // installHour has its own minute task, so a set holding only that rule needs no
        // five-minute task.
        if (monitoredRules.size() == 1 && monitoredRules.contains("installHour")) {
            return;
        }
        if (rulePollTask != null) {
            handler.removeCallbacks(rulePollTask);
        }
        rulePollTask = new Runnable() {
            @Override
            public void run() {
                checkVariableRules();
                // The task reschedules itself after each check, which keeps the loop running until
                // stopMonitoring removes the callback. The first run happens immediately through
                // post.
                handler.postDelayed(this, POLL_INTERVAL);
            }
        };
        handler.post(rulePollTask);
    }

    public final void startHourPolling() {
        if (hourCheckTask != null) {
            handler.removeCallbacks(hourCheckTask);
        }
        hourCheckTask = new Runnable() {
            @Override
            public void run() {
                // Re-checked on every run, because the set can change while the task stays
                // scheduled.
                if (monitoredRules.contains("installHour")) {
                    checkInstallHour();
                }
                handler.postDelayed(this, HOUR_POLL_INTERVAL);
            }
        };
        handler.post(hourCheckTask);
    }

    public final void checkVariableRules() {
        try {
            synchronized (monitoredRules) {
                if (monitoredRules.isEmpty()) return;
                for (String ruleType : monitoredRules) {
                    // Skipped here because the minute task handles it.
                    if ("installHour".equals(ruleType)) continue;
                    checkRule(ruleType);
                }
            }
        } catch (Exception e) {
            AdLog.error("Check variable rules failed: " + e.getMessage());
        }
    }

    public final void checkInstallHour() {
        try {
            if (monitoredRules.contains("installHour")) {
                checkRule("installHour");
            }
        } catch (Exception e) {
            AdLog.error("Check install hour failed: " + e.getMessage());
        }
    }

    public final void checkRule(String ruleType) {
        try {
            Object newValue = fetchRuleValue(ruleType);
            // A null fetch leaves the cached value alone, so a value that is missing for a while
            // is not reported as a change.
            if (newValue == null) return;
            Object oldValue = cache.get(ruleType);
            if (isValueChanged(oldValue, newValue)) {
                cache.put(ruleType, newValue);
                notifyRuleChanged(ruleType, oldValue, newValue);
            }
        } catch (Exception e) {
            AdLog.error("Check single rule " + ruleType + " failed: " + e.getMessage());
        }
    }

    public final boolean isValueChanged(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) return false;
        if (oldValue == null || newValue == null) return true;
        // Numbers are compared by value within 0.0001, so Integer 3 against Double 3.0 counts as
        // unchanged, whereas equals would report a change across the two types.
        if (oldValue instanceof Number && newValue instanceof Number) {
            return Math.abs(((Number) oldValue).doubleValue() - ((Number) newValue).doubleValue()) > 0.0001;
        }
        return !oldValue.equals(newValue);
    }

    public final void notifyRuleChanged(String ruleType, Object oldValue, Object newValue) {
        AdLog.debug(String.format("Variable rule changed: %s from %s to %s", ruleType, oldValue, newValue));
        // An exception from one listener is logged, and the loop moves on to the next listener.
        for (RuleListener listener : listeners) {
            try {
                listener.onRuleChanged(ruleType, oldValue, newValue);
                listener.onNeedReevaluate(ruleType);
            } catch (Exception e) {
                AdLog.error("Notify rule changed failed: " + e.getMessage());
            }
        }
    }
}
