/*
 * Adds expand and collapse hooks with empty bodies to AdListener2, so subclasses override only
 * those they need.
 */
package com.adsdk.android.ads.banner;

import com.adsdk.core.AdListener2;

public abstract class BannerAdListener extends AdListener2 {
    public void onAdExpanded() {
    }

    public void onAdCollapsed() {
    }
}
