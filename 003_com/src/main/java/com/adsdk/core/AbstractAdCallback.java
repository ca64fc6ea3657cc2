/*
 * Adds nothing to AdEventListener; concrete subclasses supply its methods.
 */
package com.adsdk.core;

public abstract class AbstractAdCallback implements AdEventListener {

}
