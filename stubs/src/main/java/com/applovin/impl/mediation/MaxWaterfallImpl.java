// Helper of the AppLovin SDK stand-ins, written for this project; not part of the real AppLovin SDK.
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;

import java.util.Collections;
import java.util.List;

/** A one-network waterfall named after the ad unit; latency is the measured load time. */
public final class MaxWaterfallImpl implements MaxAdWaterfallInfo {
    private final String name;
    private final long latencyMillis;
    private final List<MaxNetworkResponseInfo> responses;

    public MaxWaterfallImpl(String adUnitId, String networkName, long latencyMillis) {
        this.name = "waterfall-" + adUnitId;
        this.latencyMillis = latencyMillis;
        this.responses = Collections.singletonList(new MaxNetworkResponseInfo() {
            @Override
            public String getNetworkName() {
                return networkName;
            }

            @Override
            public long getLatencyMillis() {
                return latencyMillis;
            }
        });
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public List<MaxNetworkResponseInfo> getNetworkResponses() {
        return responses;
    }

    @Override
    public long getLatencyMillis() {
        return latencyMillis;
    }
}
