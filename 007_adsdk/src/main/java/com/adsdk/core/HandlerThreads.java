/*
 * Process-wide singleton holding three handlers: one on a background "io" thread, one on the main
 * looper and one on a separate controller thread. The nested holder class builds the instance on
 * the first getInstance call, and class initialization runs only once. Both background threads are
 * started in the constructor and keep running for the life of the process. controllerHandler has
 * no getter and is reached through the public field.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerThreads {
    public final Handler ioHandler;
    public final Handler mainHandler;
    public final Handler controllerHandler;

    public HandlerThreads() {
        HandlerThread ioThread = new HandlerThread("io.github.devuser.prilaren");
        // start must come before getLooper, because getLooper returns null for a thread that is
        // not alive; once the thread is started, it waits until the looper exists.
        ioThread.start();
        ioHandler = new Handler(ioThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        HandlerThread controllerThread = new HandlerThread("io.github.devuser.prilaren.controller");
        controllerThread.start();
        controllerHandler = new Handler(controllerThread.getLooper());
    }

    /**
     * INSTANCE is created when this class is first initialized, which happens on the first
     * getInstance call, so the JVM runs the constructor once even with concurrent callers.
     */
    public abstract static class InstanceHolder {
        public static final HandlerThreads INSTANCE = new HandlerThreads();
    }

    public static HandlerThreads getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public Handler getIoHandler() {
        return ioHandler;
    }

    public Handler getMainHandler() {
        return mainHandler;
    }
}
