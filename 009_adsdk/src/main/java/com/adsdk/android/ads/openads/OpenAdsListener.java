package com.adsdk.android.ads.openads;

import com.adsdk.core.OxAdListener;

/**
 * Listener type for app-open ads. It adds nothing to OxAdListener.
 */
public abstract class OpenAdsListener extends OxAdListener {

}
