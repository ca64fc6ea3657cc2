/*
 * Provides three Handlers shared by the SDK: one on a background worker thread, one on a separate
 * controller thread and one on the main looper. A single instance is created on first use through
 * the holder class, and its constructor starts both threads, which nothing here stops.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * 线程管理器
 *
 * <p>
 * 功能：
 * - 统一管理SDK内部的线程
 * - 提供后台工作线程和主线程Handler
 * </p>
 */
public class ThreadManager {

    public final Handler workerHandler; // 统一管理SDK的工作线程
    public final Handler mainHandler; // 主线程的Handler

    public final Handler controllerHandler; // 独立的Controller管理线程

    /**
     * 构造函数，创建两个线程
     *
     * - workerThread : SDK内部的异步任务线程
     * - controllerThread : 独立的Controller管理控制线程
     */
    public ThreadManager() {
        Thread workerThread = new HandlerThread("io.github.sampledev.prilaren");
        // The thread must be started before getLooper, which returns null for a thread that is not
        // alive.
        workerThread.start();

        // 创建SDK统一工作线程Handler
        workerHandler = new Handler(((HandlerThread) workerThread).getLooper());
        mainHandler = new Handler(Looper.getMainLooper());

        // 初始化Controller独立线程
        HandlerThread controllerThread = new HandlerThread("io.github.sampledev.prilaren.controller");
        controllerThread.start();
        controllerHandler = new Handler(controllerThread.getLooper());

    }

    /**
     * 获取单例实例
     *
     * @return ThreadManager 实例
     */
    public static ThreadManager getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * 静态内部类单例持有者
     * 线程安全，实现懒加载
     */
    public static abstract class InstanceHolder {
        /**
         * The JVM initialises InstanceHolder, and so runs the constructor, only when getInstance
         * first touches it; class initialisation runs once even under concurrent calls.
         */
        public static final ThreadManager INSTANCE = new ThreadManager();

        public static ThreadManager getInstance() {
            return INSTANCE;
        }
    }

    /**
     * 获取SDK内部工作线程Handler
     */
    public Handler getWorkerHandler() {
        return workerHandler;
    }

}
