/*
 * Builds two background HandlerThreads, io and controller, plus a Handler on the main looper, and
 * shares them through one lazily created instance. Holder.INSTANCE is created when Holder first
 * initializes, which the JVM does once and thread-safely, so getInstance returns the same hub each
 * time. The constructor is public, and each call starts two more threads.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Handler hub for SDK async operations:
 * <ul>
 *   <li>ioHandler — background work</li>
 *   <li>mainHandler — UI-thread callbacks</li>
 *   <li>controllerHandler — separate controller background thread</li>
 * </ul>
 */
public class ThreadHub {

    public final Handler ioHandler;
    public final Handler controllerHandler;
    public final Handler mainHandler;

    public ThreadHub() {
        HandlerThread ioThread = new HandlerThread("io.github.sampledev.prilaren");
        // start() must run before getLooper(), which waits until the new thread has prepared its
        // looper.
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper());

        mainHandler = new Handler(Looper.getMainLooper());

        HandlerThread ctrlThread = new HandlerThread("io.github.sampledev.prilaren.controller");
        ctrlThread.start();
        controllerHandler = new Handler(ctrlThread.getLooper());
    }

    // ─── Singleton ────────────────────────────────────────────────────────────

    public static ThreadHub getInstance() {
        return Holder.getInstance();
    }

    public Handler getIoHandler()         { return ioHandler; }
    public Handler getMainHandler()       { return mainHandler; }

    // ─── Holder ───────────────────────────────────────────────────────────────

    public abstract static class Holder {
        public static final ThreadHub INSTANCE = new ThreadHub();

        public static ThreadHub getInstance() {
            return INSTANCE;
        }
    }
}
