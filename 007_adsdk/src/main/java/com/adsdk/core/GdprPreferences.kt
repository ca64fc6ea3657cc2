/*
 * Keeps GDPR consent state in the "AdSdkCommon" shared preferences, which are opened from
 * AdSdkConfig.context the first time this object is used; -1 stands for an unset value.
 */
package com.adsdk.core

import android.content.Context
import android.content.SharedPreferences
import com.adsdk.android.ads.config.AdSdkConfig
import com.adsdk.android.ads.gdpr.GDPRTool

/**
 * GDPR preferences config.
 */

internal object GdprPreferences {
    val prefs: SharedPreferences = AdSdkConfig.context.getSharedPreferences("AdSdkCommon", Context.MODE_PRIVATE)

    /**
     * Reads -1 until a status is stored, and writes use apply, so they reach disk asynchronously.
     */
    var gdprStatus: Int
        get() = prefs.getInt("gdpr_status", -1)
        set(value) {
            prefs.edit().putInt("gdpr_status", value).apply()
        }

    fun saveGdprTool(tool: GDPRTool?) {
        // A null tool is stored as -1.
        prefs.edit().putInt("gdpr_tool", tool?.value ?: -1).apply()
    }
}
