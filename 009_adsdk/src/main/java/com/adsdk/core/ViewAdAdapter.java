package com.adsdk.core;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.HashMap;

/**
 * Base class for ads rendered inside a caller-supplied ViewGroup.
 */
public abstract class ViewAdAdapter extends AdTaskBase {

  public AdTaskListener listener;

  public ViewAdAdapter(
      PlacementParams config,
      IdConfig ids,
      Activity act,
      HashMap extras) {
    super(config, ids, act, extras);
  }

  /**
   * returns if the given container is valid (non-null while the activity is alive)
   * @param container the expected ad container
   * @return true if the container could be nominated as owner of the ad
   */
  public boolean isContainerReady(ViewGroup container) {
    return container != null && isActivityAlive();
  }

  public void showNativeAdView(final View adView, final ViewGroup container, String customData) {
    // A null view, a null container or a dead activity also skips the impression mark.
    if (adView == null || container == null || !isActivityAlive()) return;

    getMetrics2().markImpression();
    getPlacementParams().setCustomData(customData);
    runOnMain(() -> {
      // A view that already has a parent cannot be added elsewhere; addView would throw
      // IllegalStateException.
      ViewParent parent = adView.getParent();
      if (parent instanceof ViewGroup) {
        ((ViewGroup) parent).removeView(adView);
      }
      // Afterwards the container holds only this ad.
      container.removeAllViews();
      container.addView(adView);
      adView.setVisibility(View.VISIBLE);
    });
  }

  public abstract void prepareAd();

  public abstract void destroyAd();

  @Override
  public abstract void release();

  public abstract void reloadAd();

  public abstract void showInContainer(ViewGroup container, String cusData);
}
