package com.adsdk.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityHub {
    private static ConnectivityHub instance;

    /**
     * Created lazily. The method is synchronized so only one instance is ever created.
     */
    public synchronized static ConnectivityHub getInstance() {
        if (instance == null) {
            instance = new ConnectivityHub();
        }
        return instance;
    }

    /**
     * Listeners must not be added or removed from inside onResult, because the for-each dispatch
     * would throw ConcurrentModificationException.
     */
    private List<ResultCallback> listeners = new ArrayList<>();

    /**
     * Registers a receiver that forwards connectivity changes to the listeners.
     */
    public void startListening(Context context) {
        Logger.info("ConnectivityManager","ConnectivityEngine registerNetworkChangeListener");
        // Each call registers a new receiver, so calling this twice delivers every change twice.
        new NetworkReceiverRegistrar(context)
                .register(isConnected -> {
                    for (ResultCallback listener : listeners) {
                        listener.onResult(isConnected);
                    }
                });
    }

    /**
     * Register an extra callback.
     *
     * @param callback The callback to register.
     */
    public void addListener(ResultCallback callback) {
        this.listeners.add(callback);
    }

    /**
     * Unregister an existing callback.
     *
     * @param callback The callback to remove.
     */
    public void removeListener(ResultCallback callback) {
        this.listeners.remove(callback);
    }

}
