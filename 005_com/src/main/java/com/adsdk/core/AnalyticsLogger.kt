/*
 * Sends named events with optional parameters to Firebase Analytics, printing any exception
 * instead of throwing it.
 */
package com.adsdk.core

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object AnalyticsLogger {

    @JvmStatic
    fun logEvent(context: Context, eventName:String, bundle: Bundle? = null) {
        try {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @JvmStatic
    fun logEventAfterInit(context: Context, eventName:String, bundle: Bundle?) {
        try {
            // Runs before the event is logged. If it throws, the catch also skips the event.
            KeywordManager.getInstance().sendAdjustId()
            logEvent(context, eventName, bundle)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
