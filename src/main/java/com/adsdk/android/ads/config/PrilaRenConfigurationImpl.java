/*
 * Mutable holder for the interface. The state starts as UNKNOWN and changes only through the
 * setter, which stores whatever it is given.
 */
package com.adsdk.android.ads.config;

public class PrilaRenConfigurationImpl implements PrilaRenConfiguration {

    private ConsentDialogState consentDialogState = ConsentDialogState.UNKNOWN;

    @Override
    public ConsentDialogState getConsentDialogState() {
        return consentDialogState;
    }

    public void setConsentDialogState(ConsentDialogState consentDialogState) {
        this.consentDialogState = consentDialogState;
    }
}
