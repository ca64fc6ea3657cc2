package com.adsdk.core;

/**
 * Interface to hide ad objects.
 */
public interface AdHideable {

    /**
     * Hide the ad object.
     */
    void hide();
}
