/*
 * Extends AdEventListener without declaring any members of its own.
 */
package com.adsdk.core;

public interface SegmentListener extends AdEventListener {
}
