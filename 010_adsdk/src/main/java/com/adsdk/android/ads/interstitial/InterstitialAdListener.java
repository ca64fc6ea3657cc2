/*
 * Interstitial listener type that adds nothing to AdListener's callbacks.
 */
package com.adsdk.android.ads.interstitial;

import com.adsdk.core.AdListener;

public abstract class InterstitialAdListener extends AdListener {
}
