// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.nativeAds;

import com.applovin.mediation.MaxAdFormat;

/** The native ad carried by a native MaxAd. */
public class MaxNativeAd {
    private final MaxAdFormat format;

    public MaxNativeAd(MaxAdFormat format) {
        this.format = format;
    }

    public MaxAdFormat getFormat() {
        return format;
    }
}
