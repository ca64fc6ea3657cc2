package com.adsdk.admob;

/**
 * <p>
 * Abstract base for {@link AdEventListener} implementations.
 */

public abstract class InternalAdListener2 implements AdEventListener {
}
