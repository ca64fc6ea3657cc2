/*
 * Throws ClassCastException for any non-null argument; only null passes.
 */
package com.adsdk.core;

public abstract class CastAssertions {

	public static void requireNull(Object obj) {
		if (obj != null) throw new ClassCastException();
	}

}
