/*
 * Persists the chosen GDPR tool and a GDPR status integer in private shared preferences, with -1
 * as the stored value for unset.
 */
package com.adsdk.core

import android.content.Context
import android.content.SharedPreferences
import com.adsdk.android.ads.config.AdSdkConfig
import com.adsdk.android.ads.gdpr.GDPRTool

internal object GdprPreferences {

    /**
     * Read from the SDK config context on first access to this object, so that config must already
     * hold a context.
     */
    val preferences : SharedPreferences =
        AdSdkConfig.instance.getContext().getSharedPreferences("AdSdkCommon", Context.MODE_PRIVATE)

    var gdprTool: GDPRTool?
        get() {
            // A stored value that GDPRTool.containsValue rejects reads back as null.
            return preferences.getInt("gdpr_tool", -1)
                .takeIf { GDPRTool.containsValue(it) }?.let { GDPRTool.fromValue(it) }
        }
        set(value) {
            preferences.edit().putInt("gdpr_tool", value?.value ?: -1).apply()
        }

    var gdprStatus : Int
        get() = preferences.getInt("gdpr_status", -1)
        set(value) {
            preferences.edit().putInt("gdpr_status", value).apply()
        }
}
