package com.adsdk.android.ads.nativead;

import com.adsdk.core.OxAdListener;

/**
 * Listener type that setAdListener accepts for native ads. It adds nothing to OxAdListener.
 */
public abstract class NativeAdListener extends OxAdListener {
}
