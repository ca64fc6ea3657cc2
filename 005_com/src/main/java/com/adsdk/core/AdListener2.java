package com.adsdk.core;

/**
 * Every callback is a no-op by default, so subclasses override only what they need. Errors arrive
 * as plain strings.
 */
public abstract class AdListener2 {
    /**
     * Called when an ad has been successfully loaded.
     */
    public void onAdLoaded() {
    }

    /**
     * Called when an ad could not be loaded.
     */
    public void onAdLoadFailed(String error) {
    }

    /**
     * Called when an ad is shown.
     */
    public void onAdDisplayed() {
    }

    /**
     * Called when an ad failed to show.
     */
    public void onAdDisplayFailed(String error) {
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
