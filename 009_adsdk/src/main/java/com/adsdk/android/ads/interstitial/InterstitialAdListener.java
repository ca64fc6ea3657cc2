/*
 * Base class for app callbacks on interstitial ads, with no added hooks.
 */
package com.adsdk.android.ads.interstitial;

import com.adsdk.core.OxAdListener;

public abstract class InterstitialAdListener extends OxAdListener {

}
