/*
 * Listener type that OxOpenAds accepts; it adds no members to AdListener2.
 */
package com.adsdk.android.ads.openads;

import com.adsdk.core.AdListener2;

public abstract class OpenAdsListener extends AdListener2 {
}
