/*
 * A single-method interface, so a lambda can implement it.
 */
package com.adsdk.android.ads.gdpr;

/**
 * Hears once, after the consent check at start, whether the user is subject to GDPR.
 */
public interface ConsentCheckResultListener {
    void onConsentCheckResult(boolean isSubjectToGDPR);
}
