/*
 * Wraps a broadcast receiver for the platform connectivity-change broadcast and forwards only real
 * state changes to a listener. register creates and registers a fresh receiver, and unregister
 * removes the stored one. The receiver remembers the last reported state, so repeated broadcasts
 * carrying the same state are dropped.
 */
package com.adsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectivityMonitor {

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isConnected);
    }

    public ConnectivityReceiver receiver;
    public final Context context;

    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    /**
     * Each call builds a new receiver and overwrites the field, so only the most recent receiver
     * can be reached by unregister.
     */
    public void register(ConnectivityListener listener) {
        this.receiver = new ConnectivityReceiver(listener);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    public void unregister() {
        // Throwable is caught because unregisterReceiver throws when the receiver was never
        // registered or was already removed; in that case this method only logs.
        try {
            ConnectivityReceiver curReceiver = null;
            if ((curReceiver = this.receiver) != null
                    && context != null) {
                context.unregisterReceiver(curReceiver);
            }
        } catch (Throwable t) {
            Logger.logDebug("Receiver not registered");
        }
    }

    public static class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityListener listener;
        public boolean lastNoConnectivity = false;
        public boolean firstEvent = true;

        public ConnectivityReceiver(ConnectivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean noConnectivity =
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            boolean isConnected = !noConnectivity;
            // The first broadcast is always forwarded, and later ones only when the state flips.
            // For broadcasts connected, connected, disconnected, the listener receives true and
            // then false.
            if (firstEvent) {
                // Store the state of the first event
                lastNoConnectivity = noConnectivity;
                firstEvent = false;
            } else {
                // Don't report duplicate states
                if (lastNoConnectivity == noConnectivity) {
                    return;
                }
                lastNoConnectivity = noConnectivity;
            }
            listener.onConnectivityChanged(isConnected);
        }
    }
}
