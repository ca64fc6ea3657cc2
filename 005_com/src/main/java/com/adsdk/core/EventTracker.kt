/*
 * Forwards tracked events to an optional callback; with no callback set, trackEvent does nothing.
 */
package com.adsdk.core

import android.os.Bundle
import com.adsdk.android.ads.AdEventCallback

object EventTracker {

    var status = -1
    var enabled = false
    var eventCallback  : AdEventCallback? = null

    fun trackEvent(name:String, bundle: Bundle?) {
        eventCallback?.onTrackEvent(name, bundle)
    }

}
