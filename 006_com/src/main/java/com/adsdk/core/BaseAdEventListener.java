/*
 * Abstract AdCallback base adding no members; concrete subclasses supply the callbacks.
 */
package com.adsdk.core;

public abstract class BaseAdEventListener implements AdCallback {

}
