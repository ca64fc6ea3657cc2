package com.adsdk.android.ads.openads;

import com.adsdk.core.AdListener2;

/**
 * Listener type for app-open ads. It adds nothing to AdListener2.
 */
public abstract class OpenAdsListener extends AdListener2 {

}
