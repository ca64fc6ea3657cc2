package com.adsdk.android.ads.banner;

import com.adsdk.core.AdListener2;

/**
 * The expand and collapse callbacks default to no-ops, so subclasses override only what they need.
 */
public abstract class BannerAdListener extends AdListener2 {
    public void onAdExpanded() {
        // Do nothing.
    }

    public void onAdCollapsed() {
        // Do nothing.
    }
}
