/*
 * Base for native ads that adds rendering and lifecycle hooks to AdTaskBase, plus one shared
 * routine for putting a rendered view into a container. attachView checks the view, the container
 * and the activity. It then records an impression and the tag, and on the main thread makes the
 * view the container's only child.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashMap;

public abstract class BaseNativeAdController extends AdTaskBase {

    public BaseNativeAdController(PlacementParams placementParams, IdConfig adUnitConfig, Activity activity, HashMap extras) {
        super(placementParams, adUnitConfig, activity,extras);
    }

    public AdTaskListener callback;
    public abstract void onShown();

    public abstract void onClosed();

    @Override
    public abstract void release();

    public abstract void onLoadSuccess();

    public abstract void render(ViewGroup adContent, String
            placementId
    );
    /**
     * Callers can test this before render; attachView repeats the same container and activity
     * check itself.
     */
    public boolean canAttach(ViewGroup adContent) {
        return adContent != null && isActivityAlive();
    }

    public void attachView(View view, ViewGroup adContent, String tag) {
        if (view == null || adContent == null || !isActivityAlive()) return;
        getMetrics2().markImpression();
        getPlacementParams().setCustomData(tag);
        // The view is detached from any old parent first because an Android view can have only one
        // parent, and addView throws IllegalStateException otherwise.
        runOnMain(() -> {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            adContent.removeAllViews();
            adContent.addView(view);
            view.setVisibility(View.VISIBLE);
        });
    }
}
