/*
 * Abstract callback base, built on AdTask, for ad events plus shown and closed notices; tagged
 * events are ignored by default.
 */
package com.adsdk.core;

/**
 * @desciption: 广告事件回调
 */
public abstract class AdEventHandler extends AdTask {

    public abstract void handleEvent(String event);

    public abstract void onAdShown();

    public abstract void onAdClosed();

    public void onEvent(String tag, String event) {

    }

}
