package com.adsdk.core

import android.os.Bundle
import com.adsdk.android.ads.AdEventCallback

/**
 * Event dispatch and tracking config.
 */

internal object AdEventDispatcher {

    private var eventCallback: AdEventCallback? = null
    /**
     * Stays -1 until setEventCode is called.
     */
    private var eventCode = -1
    /**
     * Stays false until setEnabled(true). SdkInitializer reads it once, during module setup.
     */
    private var enabled = false

    /**
     * Forwards an event to the registered [AdEventCallback], if any.
     *
     * @param name the name of the event to track.
     * @param bundle the data bundle associated with the event.
     */
    fun trackEvent(name: String, bundle: Bundle?) {
        //Ox tracking
        eventCallback?.onTrackEvent(name, bundle)
    }

    fun getEventCode(): Int {
        return eventCode
    }

    fun setEventCode(value: Int) {
        eventCode = value
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setEventCallback(listener: AdEventCallback?) {
        eventCallback = listener
    }
}
