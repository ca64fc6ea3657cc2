package com.adsdk.core;

/**
 * Abstract base for ad analytics event sinks.
 */
public abstract class AdEventSink extends BaseAdEventSink {

    /**
     * All four callbacks are abstract with no default, so every concrete sink must implement each
     * one.
     */
    public abstract void onEvent(String eventName);

    public abstract void onEventWithValue(String eventName, String value);

    public abstract void onAdReady();

    public abstract void onAdClosed();
}
