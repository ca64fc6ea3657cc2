/*
 * A single-method contract whose implementers decide what release() does.
 */
package com.adsdk.core;

public interface Cleanable {

    void release();

}
