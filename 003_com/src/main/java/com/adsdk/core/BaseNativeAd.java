/*
 * Base for native ads: it places a prepared ad view into a host container on the UI thread and
 * records the first display in the ad's event parameters, while subclasses supply showing, hiding
 * and destruction.
 */
package com.adsdk.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseNativeAd extends AbstractAd {
    protected AdLoadListener mAdListener;


    public BaseNativeAd(AdInstance adInstance, IdConfig idConfig, Context context) {
        super(adInstance, idConfig, context);
    }

    @Override
    public abstract void destroyAd();

    /**
     * Shows the native ad in the provided container view
     */
    public void showNativeAdToContainer(View adView, ViewGroup container, String adshow) {
        if (adView == null || container == null) {
            return;
        }
        runOnUiThread(() -> {

            // A view that already has a parent is not moved; only a GONE view is made visible
            // again, and the shown mark is not set a second time.
            if (adView.getParent() != null) {
                if (adView.getVisibility() == View.GONE) {
                    adView.setVisibility(View.VISIBLE);

                }
                return;
            }


            // Clearing the container first leaves the new ad view as its only child.
            container.removeAllViews();
            container.addView(adView);
            adView.setVisibility(View.VISIBLE);
            getAdEventParams().markShown();

        });
    }



    /**
     * Checks if the container is valid
     */
    public boolean isContainerValid(ViewGroup container) {
        return container != null;
    }

    public abstract void showAd(ViewGroup adsContainer, String adshow);
    public abstract void hidAd();
}
