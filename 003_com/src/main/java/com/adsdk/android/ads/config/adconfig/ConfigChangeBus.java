/*
 * Keeps a de-duplicated list of change listeners under one lock and, on each notification, posts a
 * copy of that list to the given Handler so callbacks run outside the lock.
 */
package com.adsdk.android.ads.config.adconfig;

import android.os.Handler;

import com.adsdk.core.AdConfig;
import com.adsdk.core.ConfigSegment;
import com.adsdk.core.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages ConfigChangeListener subscriptions and dispatches notifications
 * on the main thread via a provided Handler.
 */
public final class ConfigChangeBus {

    public final Object lock = new Object();
    public final List<OxAdConfigManager.ConfigChangeListener> listeners = new ArrayList<>();
    public final Handler handler;

    public ConfigChangeBus(Handler handler) {
        this.handler = handler;
    }

    public void addListener(OxAdConfigManager.ConfigChangeListener listener) {
        if (listener == null) return;
        synchronized (lock) {
            // Duplicates are detected with equals, so adding the same listener twice keeps a
            // single entry and a single callback per notification.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                Logger.info("ConfigChangeListener added, total listeners: " + listeners.size());
            }
        }
    }

    public void removeListener(OxAdConfigManager.ConfigChangeListener listener) {
        if (listener == null) return;
        synchronized (lock) {
            if (listeners.remove(listener)) {
                Logger.info("ConfigChangeListener removed, total listeners: " + listeners.size());
            }
        }
    }

    public void clear() {
        synchronized (lock) {
            listeners.clear();
            Logger.info("All ConfigChangeListeners removed");
        }
    }

    public void notifyListeners(ConfigSegment segment, AdConfig config) {
        List<OxAdConfigManager.ConfigChangeListener> snapshot;
        synchronized (lock) {
            // With no listeners nothing is posted at all.
            if (listeners.isEmpty()) return;
            // The copy fixes who receives this notification; adding or removing listeners
            // afterwards affects only later notifications, so a listener removed after this point
            // still receives this one.
            snapshot = new ArrayList<>(listeners);
        }
        handler.post(() -> {
            for (OxAdConfigManager.ConfigChangeListener listener : snapshot) {
                try {
                    listener.onConfigChanged(segment, config);
                } catch (Exception e) {
                    Logger.error("ConfigChangeListener callback error: " + e.getMessage());
                }
            }
        });
    }
}
