// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads;

import android.os.Bundle;

/** An ad request; it only carries the custom targeting added to its builder. */
public class AdRequest {
    private final Bundle customTargeting;

    private AdRequest(Builder builder) {
        customTargeting = new Bundle(builder.customTargeting);
    }

    /** The key/value pairs added with {@link Builder#addCustomTargeting}. */
    public Bundle getCustomTargeting() {
        return new Bundle(customTargeting);
    }

    public static class Builder {
        private final Bundle customTargeting = new Bundle();

        public Builder() {
        }

        public Builder addCustomTargeting(String key, String value) {
            customTargeting.putString(key, value);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
