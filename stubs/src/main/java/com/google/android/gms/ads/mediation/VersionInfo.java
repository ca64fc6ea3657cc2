// Stand-in for the Google Mobile Ads SDK mediation class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.mediation;

/** Adapter version; it is also a {@link com.google.android.gms.ads.VersionInfo}. */
public class VersionInfo extends com.google.android.gms.ads.VersionInfo {
    public VersionInfo(int majorVersion, int minorVersion, int microVersion) {
        super(majorVersion, minorVersion, microVersion);
    }
}
