/*
 * Abstract native-ad contract: the show, bind, container and prepare steps default to no-ops for
 * subclasses to override, while teardown and event handling must be implemented.
 */
package com.adsdk.core;

import android.view.ViewGroup;

import com.adsdk.android.ads.nativead.OxNativeAdContainerView;
import com.adsdk.android.ads.nativead.ViewBinder;

public abstract class BaseNativeAd extends AdCommonBase {

    public void showNative(ViewGroup viewGroup, String adUnitId) {}

    public void bindView(ViewBinder viewBinder) {}

    public void setContainerView(OxNativeAdContainerView factoryView) {}

    public void prepareView() {}

    public abstract void destroyNative();

    public abstract void onNativeEvent(String adId, String eventType);

}
