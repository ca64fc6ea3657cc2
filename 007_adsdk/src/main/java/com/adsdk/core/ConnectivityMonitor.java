/*
 * Turns connectivity broadcasts into a single boolean callback. startMonitoring registers a
 * ConnectivityReceiver for CONNECTIVITY_ACTION on the stored Context. The receiver reports the
 * first broadcast unconditionally and later ones only when the state differs from the last one
 * seen.
 */
package com.adsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class ConnectivityMonitor {
    public final Context context;
    public ConnectivityReceiver receiver;


    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    public void startMonitoring(final ConnectivityCallback callback) {
        receiver = new ConnectivityReceiver(callback);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static class ConnectivityReceiver extends BroadcastReceiver {
        public boolean connected = false;
        public boolean firstEvent = true;
        public ConnectivityCallback callback;

        public ConnectivityReceiver(ConnectivityCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The extra is true when there is no connectivity, so this value is the inverse of
            // being connected. When the extra is absent, the fallback asks AppUtils and negates
            // its answer to match.
            boolean currentConnectionStatus = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !AppUtils.isNetworkAvailable());
            if (firstEvent) {
                connected = currentConnectionStatus;
                firstEvent = false;
            } else if (connected == currentConnectionStatus) {
                return;
            }
            connected = currentConnectionStatus;

            // Negated back so the callback gets true for connected; for example, extra true leads
            // to onConnectivityChanged(false).
            callback.onConnectivityChanged(!currentConnectionStatus);
        }
    }

    public interface ConnectivityCallback {
        void onConnectivityChanged(boolean isConnected);
    }

}
