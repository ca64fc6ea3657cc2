/*
 * Throws ClassCastException when given a non-null object; null passes silently.
 */
package com.adsdk.core;

public abstract class NullAssert {
    public static void assertNull(Object obj) {
        if (obj != null) {
            throw new ClassCastException();
        }
    }
}
