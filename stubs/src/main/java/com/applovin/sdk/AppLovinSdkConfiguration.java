// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.sdk;

/** What initialize() reports: the consent-flow geography and the country code. */
public final class AppLovinSdkConfiguration {
    private final ConsentFlowUserGeography consentFlowUserGeography;
    private final String countryCode;

    public AppLovinSdkConfiguration(ConsentFlowUserGeography consentFlowUserGeography, String countryCode) {
        this.consentFlowUserGeography = consentFlowUserGeography;
        this.countryCode = countryCode;
    }

    public ConsentFlowUserGeography getConsentFlowUserGeography() {
        return consentFlowUserGeography;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** The older consent-dialog answer, read from the same geography. */
    public ConsentDialogState getConsentDialogState() {
        if (consentFlowUserGeography == ConsentFlowUserGeography.GDPR) return ConsentDialogState.APPLIES;
        return consentFlowUserGeography == ConsentFlowUserGeography.OTHER ? ConsentDialogState.DOES_NOT_APPLY : ConsentDialogState.UNKNOWN;
    }

    public enum ConsentDialogState {
        UNKNOWN,
        APPLIES,
        DOES_NOT_APPLY
    }

    public enum ConsentFlowUserGeography {
        UNKNOWN,
        GDPR,
        OTHER
    }
}
