package com.adsdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Holds the SDK's long-lived handlers: an io worker thread, a controller
 * worker thread and the main thread.
 */
public class HandlerHub {

    // Handler of the SDK worker thread
    public final Handler ioHandler;

    /**
     * Runs on its own thread, so controller work never queues behind io work.
     */
    public final Handler controllerHandler;

    // Main thread handler
    public final Handler mainHandler;

    public HandlerHub() {
        HandlerThread ht = new HandlerThread("io.github.devsample.prilaren");
        // Both threads start here and are never quit in this class, so they run for the process
        // lifetime.
        ht.start();
        ioHandler = new Handler(ht.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
        HandlerThread ht2 = new HandlerThread("io.github.devsample.prilaren.controller");
        ht2.start();
        controllerHandler = new Handler(ht2.getLooper());
    }

    public static HandlerHub getInstance() {
        return InstanceHolder.getInstance();
    }

    public Handler getIoHandler() {
        return ioHandler;
    }

    public abstract static class InstanceHolder {

        /**
         * The JVM initialises the holder once, even under concurrent first calls.
         */
        public static final HandlerHub instance = new HandlerHub();

        public static HandlerHub getInstance() {
            return instance;
        }
    }
}
