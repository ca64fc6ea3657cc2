/*
 * Native-ad callback type that adds nothing to the inherited AdListener2 callbacks.
 */
package com.adsdk.android.ads.nativead;

import com.adsdk.core.AdListener2;

public abstract class NativeAdListener extends AdListener2 {
}
