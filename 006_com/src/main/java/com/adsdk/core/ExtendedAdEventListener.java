/*
 * Another memberless abstract AdCallback base; subclasses provide the implementations.
 */
package com.adsdk.core;

public abstract class ExtendedAdEventListener implements AdCallback {
}
