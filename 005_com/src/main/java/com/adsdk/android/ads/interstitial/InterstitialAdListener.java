/*
 * Interstitial callback type that adds nothing to the inherited AdListener2 callbacks.
 */
package com.adsdk.android.ads.interstitial;

import com.adsdk.core.AdListener2;

public abstract class InterstitialAdListener extends AdListener2 {
}
