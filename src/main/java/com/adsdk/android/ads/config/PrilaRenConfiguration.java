/*
 * Exposes a single read-only three-state value, so UNKNOWN stays distinct from a known "does not
 * apply".
 */
package com.adsdk.android.ads.config;

/**
 * What a mediation platform learned at initialization: whether the consent dialog applies.
 */
public interface PrilaRenConfiguration {

    enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }

    ConsentDialogState getConsentDialogState();
}
