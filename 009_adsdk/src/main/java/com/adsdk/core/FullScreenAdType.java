/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.adsdk.core;

public interface FullScreenAdType {
}
