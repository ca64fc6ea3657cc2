/*
 * Lifecycle stages that guard against starting SDK initialization twice.
 */
package com.adsdk.core;

public enum InitState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZED
}
