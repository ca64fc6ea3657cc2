// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation;

import android.content.Context;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50, true);
    public static final MaxAdFormat LEADER = new MaxAdFormat("LEADER", 728, 90, true);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250, true);
    public static final MaxAdFormat INTERSTITIAL = new MaxAdFormat("INTERSTITIAL", -1, -1, false);
    public static final MaxAdFormat REWARDED = new MaxAdFormat("REWARDED", -1, -1, false);
    public static final MaxAdFormat APP_OPEN = new MaxAdFormat("APP_OPEN", -1, -1, false);
    public static final MaxAdFormat NATIVE = new MaxAdFormat("NATIVE", -1, -1, false);

    private final String label;
    private final AppLovinSdkUtils.Size size;
    private final boolean adViewFormat;

    private MaxAdFormat(String label, int width, int height, boolean adViewFormat) {
        this.label = label;
        this.size = new AppLovinSdkUtils.Size(width, height);
        this.adViewFormat = adViewFormat;
    }

    public String getLabel() {
        return label;
    }

    /** Size in dp; -1x-1 for full-screen and native formats. */
    public AppLovinSdkUtils.Size getSize() {
        return size;
    }

    public boolean isAdViewAd() {
        return adViewFormat;
    }

    /** Banner-type formats: the screen width in dp and the format height. Others: getSize(). */
    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        if (!adViewFormat || context == null) {
            return size;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int widthDp = Math.round(metrics.widthPixels / metrics.density);
        // The height stays the fixed format height here, whereas the real SDK computes an adaptive
        // banner height for the width.
        return new AppLovinSdkUtils.Size(widthDp, size.getHeight());
    }

    @Override
    public String toString() {
        return label;
    }
}
