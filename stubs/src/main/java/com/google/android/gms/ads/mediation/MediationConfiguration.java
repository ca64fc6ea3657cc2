// Stand-in for the Google Mobile Ads SDK mediation class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.mediation;

import android.os.Bundle;

/** Server configuration of one mediated network. */
public class MediationConfiguration {
    private final Bundle serverParameters;

    /**
     * Carries no ad format, while the real MediationConfiguration also reports one.
     */
    public MediationConfiguration(Bundle serverParameters) {
        this.serverParameters = serverParameters == null ? new Bundle() : serverParameters;
    }

    public Bundle getServerParameters() {
        return serverParameters;
    }
}
