/*
 * Keeps a list of config change listeners and delivers each change to them on the thread of the
 * given Handler. The lock guards only the list. Delivery works from a copy of the list, so
 * listeners can add or remove themselves during a callback without disturbing the loop.
 */
package com.adsdk.android.ads.config.adconfig;

import android.os.Handler;

import com.adsdk.core.AdConfig;
import com.adsdk.core.AdLog;
import com.adsdk.core.ConfigSegment;

import java.util.ArrayList;
import java.util.List;

public final class ConfigChangeBus {
    public final Handler handler;
    public final Object lock = new Object();
    /**
     * Shared list guarded by lock; every read and write below happens inside synchronized (lock).
     */
    public final List<OxAdConfigManager.ConfigChangeListener> listeners = new ArrayList<>();

    public ConfigChangeBus(Handler handler) {
        this.handler = handler;
    }

    public void addListener(OxAdConfigManager.ConfigChangeListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            // Duplicate registrations are ignored, so a listener is called at most once per
            // change.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                AdLog.debug("ConfigChangeListener added, total listeners: " + listeners.size());
            }
        }
    }

    public void removeListener(OxAdConfigManager.ConfigChangeListener listener) {
        if (listener == null) {
            return;
        }
        synchronized (lock) {
            if (listeners.remove(listener)) {
                AdLog.debug("ConfigChangeListener removed, total listeners: " + listeners.size());
            }
        }
    }

    public void clearListeners() {
        synchronized (lock) {
            listeners.clear();
            AdLog.debug("All ConfigChangeListeners removed");
        }
    }

    public void notifyListeners(ConfigSegment newSegment, AdConfig newConfig) {
        List<OxAdConfigManager.ConfigChangeListener> snapshot;
        synchronized (lock) {
            // With no listeners, nothing is posted to the handler.
            if (listeners.isEmpty()) {
                return;
            }
            // The copy is taken under the lock, so a listener added after this point misses this
            // change.
            snapshot = new ArrayList<>(listeners);
        }

        handler.post(() -> {
            for (OxAdConfigManager.ConfigChangeListener listener : snapshot) {
                // Each callback is caught on its own, so one listener throwing does not stop the
                // rest.
                try {
                    listener.onConfigChanged(newSegment, newConfig);
                } catch (Exception e) {
                    AdLog.error("ConfigChangeListener callback error: " + e.getMessage());
                }
            }
        });
    }
}
