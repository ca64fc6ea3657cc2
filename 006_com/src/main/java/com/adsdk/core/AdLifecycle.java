/*
 * AdCallback extended with start and stop hooks for an ad's lifecycle.
 */
package com.adsdk.core;

public interface AdLifecycle extends AdCallback {
    void start();

    void stop();
}
