// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.nativeAds;

import com.applovin.mediation.MaxAdFormat;

/** The native ad carried by a native MaxAd; its assets are taken at fill from the fill fields. */
public class MaxNativeAd {
    /** Assets given to each newly filled native ad (null by default). */
    public static volatile String fillTitle;
    public static volatile String fillBody;
    public static volatile String fillCallToAction;

    private final MaxAdFormat format;
    private final String title = fillTitle;
    private final String body = fillBody;
    private final String callToAction = fillCallToAction;

    public MaxNativeAd(MaxAdFormat format) {
        this.format = format;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }
}
