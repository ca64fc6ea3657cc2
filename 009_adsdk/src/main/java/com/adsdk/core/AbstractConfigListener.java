package com.adsdk.core;

/**
 * Abstract base for AdEventListener implementations.
 */
public abstract class AbstractConfigListener implements AdEventListener {
}
