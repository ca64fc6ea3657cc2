// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.nativead;

/** Native ad options; the project uses only the defaults. */
public final class NativeAdOptions {
    private NativeAdOptions() {
    }

    public static final class Builder {
        public Builder() {
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
