/*
 * Abstract class that implements AdEventListener and declares no members of its own.
 */
package com.adsdk.core;

public abstract class BaseSegment implements AdEventListener {
}
