/*
 * Holds four ad request strings that are filled in through a fluent Builder. Each setter stores
 * one value and returns the builder, and build copies all four into a new AdRequest2 whose getters
 * return them unchanged.
 */
package com.adsdk.core;

/**
 * Built only through Builder. The fields are non-final but have no setters.
 */
public class AdRequest2 {

    public String adFormat;
    public String adUnitName;
    public String mediation;
    public String adType;

    /**
     * Copies the builder's field values at construction, so the same builder can be reused for
     * another request.
     */
    public AdRequest2(Builder builder) {
        this.adFormat = builder.adFormat;
        this.adUnitName = builder.adUnitName;
        this.mediation = builder.mediation;
        this.adType = builder.adType;
    }

    public String getAdFormat() {
        return adFormat;
    }

    public String getAdUnitName() {
        return adUnitName;
    }

    public String getMediation() {
        return mediation;
    }

    public String getAdType() {
        return adType;
    }

    public static class Builder {

        public String adFormat;
        public String adUnitName;
        public String mediation;
        public String adType;

        /**
         * Stores the argument as adFormat, so setPlacementId("x") makes getAdFormat() return "x".
         */
        public Builder setPlacementId(String adFormat) {
            this.adFormat = adFormat;
            return this;
        }

        public Builder setAdUnitName(String adUnitName) {
            this.adUnitName = adUnitName;
            return this;
        }

        public Builder setMediation(String mediation) {
            this.mediation = mediation;
            return this;
        }

        /**
         * Stores the argument as adType, which getAdType reads back, not as adFormat.
         */
        public Builder setFormat(String adType) {
            this.adType = adType;
            return this;
        }

        /**
         * Takes the builder's current values. Fields whose setter was never called stay null, and
         * later builder changes do not affect this AdRequest2.
         */
        public AdRequest2 build() {
            return new AdRequest2(this);
        }

    }
}
