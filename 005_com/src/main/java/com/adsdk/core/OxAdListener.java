package com.adsdk.core;

/**
 * Every callback is a no-op by default, so subclasses override only what they need. Failures arrive
 * with the ad unit name and the error as plain strings.
 */
public abstract class OxAdListener {
    /**
     * Called when an ad has been successfully loaded.
     */
    public void onAdLoaded() {
    }

    /**
     * Called when an ad could not be loaded.
     */
    public void onAdLoadFailed(String adUnitName, String error) {
    }

    /**
     * Called when an ad is shown.
     */
    public void onAdDisplayed() {
    }

    /**
     * Called when an ad failed to show.
     */
    public void onAdDisplayFailed(String adUnitName, String error) {
    }

    /**
     * Called when an ad has been clicked.
     */
    public void onAdClicked() {
    }

    /**
     * Called when an ad opens an overlay that covers the screen.
     */
    public void onAdOpened() {
    }

    /**
     * Called when an ad shown is closing, at which point your app should resume the activity in which
     * the ad is being displayed.
     */
    public void onAdClosed() {
    }
}
