/*
 * Banner listener base adding expand and collapse callbacks that do nothing unless overridden.
 */
package com.adsdk.android.ads.banner;

import com.adsdk.core.OxAdListener;

public abstract class BannerAdListener extends OxAdListener {
    public void onAdExpanded() {
        // Do nothing.
    }

    public void onAdCollapsed() {
        // Do nothing.
    }
}
