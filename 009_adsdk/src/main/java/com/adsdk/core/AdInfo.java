package com.adsdk.core;

/**
 * Built only through AdInfoBuilder. The fields are non-final but have no setters.
 */
public class AdInfo {

    public String adapterName;
    public String adUnitId;
    public String placement;
    public String format;

    public AdInfo(AdInfoBuilder builder) {
        this.adapterName = builder.adapterName;
        this.adUnitId = builder.adUnitId;
        this.placement = builder.placement;
        this.format = builder.format;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public String getFormat() {
        return format;
    }

    public static class AdInfoBuilder {

        public String adapterName;
        public String adUnitId;
        public String placement;
        public String format;

        public AdInfoBuilder setAdapterName(String adapterName) {
            this.adapterName = adapterName;
            return this;
        }

        public AdInfoBuilder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public AdInfoBuilder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public AdInfoBuilder setFormat(String format) {
            this.format = format;
            return this;
        }

        /**
         * Takes the builder's current values. Fields whose setter was never called stay null, and
         * later builder changes do not affect this AdInfo.
         */
        public AdInfo build() {
            return new AdInfo(this);
        }

    }
}
