// Stand-in for the Google Mobile Ads SDK mediation class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.mediation;

/** Base of a mediated native ad; adapters extend it and pass themselves to onSuccess. */
public class UnifiedNativeAdMapper {
    public UnifiedNativeAdMapper() {
    }
}
