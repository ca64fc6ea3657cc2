// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.initialization;

/** Initialization state of one adapter. */
public class AdapterStatus {
    public enum State {
        NOT_READY,
        READY
    }

    private final State state;
    private final String description;
    private final int latency;

    /**
     * Public constructor here, while the real AdapterStatus is an interface that only the SDK
     * implements.
     */
    public AdapterStatus(State state, String description, int latency) {
        this.state = state;
        this.description = description;
        this.latency = latency;
    }

    public State getInitializationState() {
        return state;
    }

    public String getDescription() {
        return description;
    }

    public int getLatency() {
        return latency;
    }
}
