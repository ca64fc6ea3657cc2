/*
 * Lists nine explore event kinds, each paired with the lowercase name that getEventName returns.
 */
package com.adsdk.adapter;

public enum ExploreEvent {
    STAGE2_FINISH("stage2_finish"),
    DYNAMIC_RETRY_REQUEST("dynamic_retry_request"),
    DYNAMIC_RETRY_SUCCESS("dynamic_retry_success"),
    DYNAMIC_RETRY_FAILED("dynamic_retry_failed"),
    EXPLORE_UP_REQUEST("explore_up_request"),
    EXPLORE_UP_SUCCESS("explore_up_success"),
    EXPLORE_UP_FAILED("explore_up_failed"),
    PERSIST_RATIO("persist_ratio"),
    STOP("stop");

    public final String eventName;

    ExploreEvent(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Builds a new array on each call, in declaration order, so callers can change it freely. It
     * holds the same constants as values().
     */
    public static ExploreEvent[] allEvents() {
        return new ExploreEvent[]{
                STAGE2_FINISH,
                DYNAMIC_RETRY_REQUEST,
                DYNAMIC_RETRY_SUCCESS,
                DYNAMIC_RETRY_FAILED,
                EXPLORE_UP_REQUEST,
                EXPLORE_UP_SUCCESS,
                EXPLORE_UP_FAILED,
                PERSIST_RATIO,
                STOP
        };
    }

    public String getEventName() {
        return eventName;
    }
}
