package com.adsdk.core;

/**
 * Throws a ClassCastException for any non-null argument.
 */
public abstract class NullAssert {
    /**
     * Returns normally only for null; anything else throws a ClassCastException with no message.
     */
    public static void assertNull(Object o) {
        if (o == null) {
            return;
        }
        throw new ClassCastException();
    }
}
