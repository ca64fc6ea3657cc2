/*
 * Empty abstract base that marks ad components as AdEventListener implementations.
 */
package com.adsdk.core;

public abstract class AbstractAdComponent implements AdEventListener {
}
