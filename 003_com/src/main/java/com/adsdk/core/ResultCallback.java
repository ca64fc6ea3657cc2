/*
 * Single-method callback that receives one boolean success flag as its result.
 */
package com.adsdk.core;

public interface ResultCallback {
    void onResult(boolean success);
}
