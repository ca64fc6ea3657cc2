/*
 * Abstract banner contract: showBanner defaults to a no-op, while subclasses must supply teardown
 * and event handling.
 */
package com.adsdk.core;

import android.app.Activity;

public abstract class BaseBannerAd extends AdCommonBase {

    public void showBanner(Activity activity, String adUnitId) {}

    public abstract void destroyBanner();

    public abstract void onAdEvent(String adId, String eventType);
}
