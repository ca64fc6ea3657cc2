/*
 * Watches connectivity broadcasts and reports connected or disconnected to a callback.
 * startMonitoring registers one receiver with the stored context. Each receiver keeps the last
 * state it saw, calls back on its first event, and after that calls back only when the state
 * flips.
 */
package com.adsdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.adsdk.android.ads.util.AppUtils;

/**
 * 网络连接监控器
 * 
 * 监听网络连接状态变化
 */
public class ConnectivityMonitor {
    public final Context context;
    public ConnectivityReceiver receiver;

    /**
     * 构造函数
     * 
     * @param context 上下文
     */
    public ConnectivityMonitor(Context context) {
        this.context = context;
    }

    /**
     * 开始监听网络连接
     * 
     * @param callback 回调接口
     */
    public void startMonitoring(ConnectivityCallback callback) {
        // Each call unregisters any earlier receiver, then creates and registers a new one.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = new ConnectivityReceiver(callback);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 网络连接回调接口
     */
    public interface ConnectivityCallback {
        /**
         * 网络连接状态变化回调
         * 
         * @param connected 是否已连接
         */
        void onConnectivityChanged(boolean connected);
    }

    /**
     * 网络连接广播接收器
     */
    public static class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityCallback callback;
        public boolean firstEvent = true;
        public boolean connected = false;

        public ConnectivityReceiver(ConnectivityCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The no-connectivity extra decides the state. When that extra is absent, its default
            // is the negated network check, so the result falls back to
            // AppUtils.isNetworkAvailable.
            boolean current = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,!AppUtils.isNetworkAvailable(context));
            // The first broadcast is always forwarded to seed the state. Later ones are forwarded
            // only on a change: true then true is dropped, while true then false is sent.
            if (firstEvent) {
                connected = current;
                firstEvent = false;
            } else {
                if (connected == current) {
                    return;
                }
            }
            connected = current;
            callback.onConnectivityChanged(connected);
        }
    }
}
