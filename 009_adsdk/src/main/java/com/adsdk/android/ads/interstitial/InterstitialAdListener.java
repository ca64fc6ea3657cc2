package com.adsdk.android.ads.interstitial;

import com.adsdk.core.AdListener2;

/**
 * Distinct type, so that the interstitial setAdListener accepts only interstitial listeners.
 */
public abstract class InterstitialAdListener extends AdListener2 {

}
