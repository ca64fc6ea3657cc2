/*
 * Base class for app callbacks on MREC ads, adding expand and collapse hooks.
 */
package com.adsdk.android.ads.mrec;

import com.adsdk.core.OxAdListener;

public abstract class MrecAdListener extends OxAdListener {

    /**
     * 广告展开时回调
     */
    public void onAdExpanded() {}

    public void onAdCollapsed() {}
}
