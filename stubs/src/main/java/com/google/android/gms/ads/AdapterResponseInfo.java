// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads;

import android.os.Bundle;

/** What one adapter answered within a response. */
public final class AdapterResponseInfo {
    private final String adapterClassName;
    private final long latencyMillis;
    private final Bundle credentials;
    private final AdError adError;

    public AdapterResponseInfo(String adapterClassName, long latencyMillis, Bundle credentials, AdError adError) {
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
        this.credentials = credentials;
        this.adError = adError;
    }

    public String getAdapterClassName() {
        return adapterClassName;
    }

    public long getLatencyMillis() {
        return latencyMillis;
    }

    public Bundle getCredentials() {
        return credentials;
    }

    public AdError getAdError() {
        return adError;
    }
}
