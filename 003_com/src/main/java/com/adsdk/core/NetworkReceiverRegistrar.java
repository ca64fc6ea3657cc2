/*
 * Registers a broadcast receiver for connectivity changes. It forwards to one listener the first
 * reading and, after that, only changes in connected state.
 */
package com.adsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.adsdk.android.ads.util.AppUtils;

/**
 * Registers a receiver for connectivity changes
 */
public class NetworkReceiverRegistrar {
    private final Context context;
    private ConnectivityReceiver receiver;

    public NetworkReceiverRegistrar(Context context) {
        this.context = context;
    }

    /**
     * Each call creates and registers a new receiver and overwrites the stored reference.
     */
    public void register(ConnectivityListener listener) {
        receiver = new ConnectivityReceiver(listener);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean hasNetwork);
    }

    public static class ConnectivityReceiver extends BroadcastReceiver {
        private boolean lastConnected = false;
        private boolean firstEvent = true;
        private ConnectivityListener listener;

        public ConnectivityReceiver(ConnectivityListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the broadcast lacks EXTRA_NO_CONNECTIVITY, the double negation makes the result
            // equal to AppUtils.isNetworkAvailable.
            boolean isConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !AppUtils.isNetworkAvailable(context));
            // The first event always passes and later repeats are dropped, so readings true, true,
            // false reach the listener as true, false.
            if (!firstEvent && lastConnected == isConnected) return;
            firstEvent = false;
            lastConnected = isConnected;
            listener.onConnectivityChanged(isConnected);
        }
    }
}
