/*
 * Three stages an initialization can be in: not started, underway, finished.
 */
package com.adsdk.core;

public enum InitState {
    NOT_INITIALIZED,

    INITIALIZING,

    INITIALIZED
}
