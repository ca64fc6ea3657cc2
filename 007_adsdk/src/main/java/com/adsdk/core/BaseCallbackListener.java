/*
 * Base callback contract with a single notification for when an ad is closed.
 */
package com.adsdk.core;

public interface BaseCallbackListener {
    void onClosed();
}
