/*
 * Start-up options built through the nested Builder: the app id comes from the Builder
 * constructor, and the privacy policy link, fallback mediation platform and initialization
 * listener come from chained setters. Any of them may be null. OxAdSdkManager.initialize replaces
 * a null or empty fallback with its current mediation platform and keeps the stored privacy link
 * when none is given. SdkBootstrap reports an empty app id as a failure through the listener.
 */
package com.adsdk.android.ads;

import androidx.annotation.Nullable;

public final class OxAdSdkInitOptions {

    private final String appId;
    private final String privacyPolicyLink;
    private final String fallbackMediationPlatform;
    private final OnSdkInitializationListener initializationListener;

    /**
     * Copies the builder's values into final fields, so later setter calls on the same Builder
     * leave options already built unchanged.
     */
    private OxAdSdkInitOptions(Builder builder) {
        this.appId = builder.appId;
        this.privacyPolicyLink = builder.privacyPolicyLink;
        this.fallbackMediationPlatform = builder.fallbackMediationPlatform;
        this.initializationListener = builder.initializationListener;
    }

    @Nullable
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getPrivacyPolicyLink() {
        return privacyPolicyLink;
    }

    @Nullable
    public String getFallbackMediationPlatform() {
        return fallbackMediationPlatform;
    }

    @Nullable
    public OnSdkInitializationListener getInitializationListener() {
        return initializationListener;
    }

    public static final class Builder {

        private String appId;
        private String privacyPolicyLink;
        private String fallbackMediationPlatform;
        private OnSdkInitializationListener initializationListener;

        public Builder(@Nullable String appId) {
            this.appId = appId;
        }

        public Builder setPrivacyPolicyLink(@Nullable String privacyPolicyLink) {
            this.privacyPolicyLink = privacyPolicyLink;
            return this;
        }

        public Builder setFallbackMediationPlatform(@Nullable String fallbackMediationPlatform) {
            this.fallbackMediationPlatform = fallbackMediationPlatform;
            return this;
        }

        public Builder setInitializationListener(@Nullable OnSdkInitializationListener initializationListener) {
            this.initializationListener = initializationListener;
            return this;
        }

        public OxAdSdkInitOptions build() {
            return new OxAdSdkInitOptions(this);
        }
    }
}
