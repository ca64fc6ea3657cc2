/*
 * Four states, so a failed request (ERROR) stays distinct from one that has not been answered yet
 * (UNKNOWN).
 */
package com.adsdk.core;

/**
 * Whether a consent flow (UMP form or the platform's consent dialog) applies to the user:
 * AVAILABLE applies, UNAVAILABLE does not, UNKNOWN is not known yet, ERROR the request failed.
 */
public enum ConsentState {
    UNKNOWN,
    AVAILABLE,
    UNAVAILABLE,
    ERROR
}
