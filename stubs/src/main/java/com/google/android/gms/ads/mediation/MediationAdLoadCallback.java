// Stand-in for the Google Mobile Ads SDK mediation class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads.mediation;

import com.google.android.gms.ads.AdError;

/** Told the outcome of a mediated load; onSuccess returns the callback for the ad's events. */
public interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    MediationAdCallbackT onSuccess(MediationAdT mediationAd);

    void onFailure(AdError adError);
}
