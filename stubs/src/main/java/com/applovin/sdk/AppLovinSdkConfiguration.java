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

    public enum ConsentFlowUserGeography {
        UNKNOWN,
        GDPR,
        OTHER
    }
}
