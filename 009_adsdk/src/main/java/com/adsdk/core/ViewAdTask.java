/*
 * Base for tasks whose ad is a view placed in a container: subclasses prepare and show the view,
 * and attachView puts it on screen on the main thread while the host activity is alive.
 */
package com.adsdk.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

/** @noinspection unused*/
public abstract class ViewAdTask extends AdTaskBase {

    public AdTaskListener listener;

    public ViewAdTask(PlacementParams placementParams, IdConfig adUnitConfig, Activity activity, HashMap optionParam) {
        super(placementParams, adUnitConfig, activity, optionParam);
    }

    public abstract void showIn(ViewGroup parent, String adUnitName);

    public abstract void prepareView();

    @Override
    public abstract void release();

    /**
     * Does nothing for a null view or parent or a finished activity. A view that already has a
     * parent is only made visible again with no new impression; otherwise the parent's children
     * are replaced and an impression is marked.
     */
    public void attachView(View view, ViewGroup parent, String adUnitName) {

        if (view == null || parent == null || !isActivityAlive()) {
            return;
        }

        runOnMain(() -> {
            if (view.getParent() != null) {
                if (view.getVisibility() == View.GONE) {
                    view.setVisibility(View.VISIBLE);
                }
                return;
            }
            parent.removeAllViews();
            parent.addView(view);
            view.setVisibility(View.VISIBLE);
            getMetrics().markImpression();
        });
    }

    /**
     * Same activity and parent checks as attachView, without touching the view.
     */
    public boolean canAttach(ViewGroup parent) {
        return parent != null && isActivityAlive();
    }

}
