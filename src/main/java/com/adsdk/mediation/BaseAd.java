/*
 * Passes the unit from the event params to AbstractAd and keeps the params themselves for
 * reporting, so adEventParams must not be null.
 */
package com.adsdk.mediation;

import android.content.Context;

import com.adsdk.core.AbstractAd;
import com.adsdk.core.AdEventParams;
import com.adsdk.core.AdInstance;

/**
 * Base of the mediation ads (BaseBannerAd, BaseInterstitialAd, BaseNativeAd, BaseDelayedAd): an
 * AbstractAd that reports with the event params it is given.
 */
public abstract class BaseAd extends AbstractAd {

    public BaseAd(AdEventParams adEventParams, AdInstance oxPlacementParams, Context context) {
        super(oxPlacementParams, adEventParams.unit, context);
        // Assigned after super returns, so AbstractAd's constructor runs before this field holds
        // these params.
        mAdEventParams = adEventParams;
    }

    /**
     * Load result listener of the mediation ads.
     */
    public interface AdListener extends AbstractAd.AdLoadListener {
    }
}
