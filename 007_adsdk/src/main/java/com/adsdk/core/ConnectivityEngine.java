/*
 * Process-wide hub that passes network changes on to listeners. getInstance lazily creates the
 * single engine. registerNetworkChangeListener must be called with a Context before any listener
 * hears anything. It creates the static ConnectivityMonitor only once, so later calls, even with
 * another Context, do nothing. Each change goes to every listener in insertion order.
 */
package com.adsdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityEngine {
    public static ConnectivityEngine instance;
    public static ConnectivityMonitor connectivityMonitor;

    public synchronized static ConnectivityEngine getInstance() {
        if (instance == null) {
            instance = new ConnectivityEngine();
        }
        return instance;
    }

    /**
     * A plain list: adding the same listener twice gets it notified twice, and remove drops only
     * the first match.
     */
    public List<ConnectivityListener> listeners = new ArrayList<>();

    public void registerNetworkChangeListener(Context context) {
        if (connectivityMonitor == null) {
            AdLog.debug("ConnectivityManager", "ConnectivityEngine registerNetworkChangeListener");
            connectivityMonitor = new ConnectivityMonitor(context);
            connectivityMonitor.startMonitoring(isConnected -> {
                for (ConnectivityListener listener : listeners) {
                    listener.onConnectivityChanged(isConnected);
                }
            });
        }
    }

    public void addListener(ConnectivityListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }
}
