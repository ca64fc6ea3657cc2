package com.adsdk.android.ads.nativead;

import com.adsdk.core.AdListener2;

/**
 * Listener type that setAdListener accepts for native ads. It adds nothing to AdListener2.
 */
public abstract class NativeAdListener extends AdListener2 {
}
