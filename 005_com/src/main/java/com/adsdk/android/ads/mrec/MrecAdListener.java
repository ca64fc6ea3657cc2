/*
 * MREC callbacks that add empty expand and collapse hooks for subclasses to override.
 */
package com.adsdk.android.ads.mrec;

import com.adsdk.core.AdListener2;

public abstract class MrecAdListener extends AdListener2 {
    public void onAdExpanded() {
    }
    public void onAdCollapsed() {
    }
}
