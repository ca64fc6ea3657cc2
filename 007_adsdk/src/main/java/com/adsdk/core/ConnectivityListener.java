/*
 * Receives connectivity changes from ConnectivityEngine, true meaning the network is available.
 */
package com.adsdk.core;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean networkAvailable);
}
