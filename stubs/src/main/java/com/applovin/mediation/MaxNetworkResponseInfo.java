// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation;

/** One network tried in a waterfall (element type of MaxAdWaterfallInfo.getNetworkResponses()). */
public interface MaxNetworkResponseInfo {
    String getNetworkName();

    long getLatencyMillis();
}
