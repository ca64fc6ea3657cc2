/*
 * Starts the WebView engine early without blocking startup. init registers a main-looper idle
 * handler, which runs onIdle once, the first time the queue goes idle. onIdle calls
 * startChromiumEngine, which reaches the platform WebView provider by reflection, calls its
 * startYourEngines method and logs how long that took. Any throwable is caught and logged, so a
 * failure never reaches the caller.
 */
package com.adsdk.core

import android.app.Application
import android.content.Context
import android.os.Build
import android.os.SystemClock

object WebViewInitializer {

    /**
     * Warms the WebView engine up once the main thread is idle.
     */
    @JvmStatic
    fun init(context: Context) {
        // The cast needs an Application; a context whose applicationContext is not one makes this
        // line throw ClassCastException.
        registerIdleHandler(context.applicationContext as Application)
    }

    fun onIdle(): Boolean {
        startChromiumEngine()
        // Returning false removes the handler, so the engine starts only once.
        return false
    }

    fun registerIdleHandler(application: Application) {
        // Looper.getQueue() needs API 23, so older devices skip the warm-up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            application.mainLooper.getQueue().addIdleHandler { onIdle() }
        }
    }

    fun startChromiumEngine() {
        try {
            val startTime = SystemClock.uptimeMillis()
            // A null provider skips the call but still logs completion.
            ReflectionHelper.invokeStatic(
                    Class.forName("android.webkit.WebViewFactory"),
                    "getProvider"
            )?.let {
                ReflectionHelper.invokeMethod(
                        it,
                        "startYourEngines",
                        arrayOf<Class<*>>(Boolean::class.javaPrimitiveType!!),
                        arrayOf<Any?>(true)
                )
            }
            Logger.log("Start chromium engine complete: ${SystemClock.uptimeMillis() - startTime}ms")
        } catch (ex: Throwable) {
            Logger.log("Start chromium engine error: ${ex.message}")
        }
    }
}
