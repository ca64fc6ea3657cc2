/*
 * Process-wide set of Android handlers: one on the main looper and two on dedicated background
 * threads. All are created once, when the holder class first loads.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class ThreadHandlers {
    public final Handler workerHandler;
    public final Handler mainHandler;
    public final Handler controllerHandler;

    public static ThreadHandlers getInstance(){
        return Holder.getInstance();
    }

    /**
     * Initialization-on-demand holder: the JVM runs the static initializer once, thread-safely, on
     * the first getInstance call, which starts both threads.
     */
    public abstract static class Holder{
        public static final ThreadHandlers instance = new ThreadHandlers();
        public static ThreadHandlers getInstance() {
            return instance;
        }
    }

    private ThreadHandlers() {
        HandlerThread workerHandlerThread = new HandlerThread("example.prilaren");
        workerHandlerThread.start();
        workerHandler = new Handler(workerHandlerThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        // controllerHandler has no getter and is reached through its public field.
        HandlerThread controllerThread = new HandlerThread("example.prilaren.controller");
        controllerThread.start();
        controllerHandler = new Handler(controllerThread.getLooper());
    }


    public Handler getWorkerHandler(){
        return workerHandler;
    }

    public Handler getMainHandler(){
        return mainHandler;
    }
}
