/*
 * Shows a native interstitial full screen: onCreate copies whatever setPendingAd last stored into
 * currentAd, attaches that ad's native view to root_view and overlays a five-second countdown in
 * the top-end corner. When the ad or its view is missing, the activity finishes straight away and
 * adds no countdown. onDestroy empties the static slot only if it still holds the shown ad, then
 * tells that ad it was closed.
 */
package com.adsdk.android.ads.interstitial;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adsdk.internal.BaseNativeInterstitialAd;
import com.adsdk.core.CountdownView;
import com.prilaren.core.R;

/**
 * 原生插屏广告承载页。
 */
public class OxNativeInterstitialActivity extends Activity {
  /**
   * Static hand-off slot read by the next onCreate; it holds one ad at a time, so a second
   * setPendingAd call before the activity starts replaces the first.
   */
  public static BaseNativeInterstitialAd pendingAd;

  public BaseNativeInterstitialAd currentAd;
  public FrameLayout rootLayout;

  public static void setPendingAd(BaseNativeInterstitialAd ad) {
    pendingAd = ad;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 隐藏状态栏
    getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN
    );
    // Window features must be requested before setContentView, so this call has to stay above it.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_ox_native_interstitial);
    currentAd = pendingAd;

    rootLayout = findViewById(R.id.root_view);
    rootLayout.removeAllViews();
    rootLayout.setVisibility(View.VISIBLE);
    // On false, attachNativeView has already called finish(), so onCreate stops here and no
    // countdown is added.
    if (!attachNativeView()) {
      return;
    }
    addCountdownView();
  }

  @Override
  public void onDestroy() {
    // Clearing the slot only on a match keeps a newer ad that setPendingAd stored while this
    // screen was open.
    if (pendingAd == currentAd) {
      pendingAd = null;
    }
    if (currentAd != null) {
      currentAd.onNativeInterstitialClosed();
      currentAd = null;
    }
    super.onDestroy();
  }

  public final boolean attachNativeView() {
    View nativeView = currentAd == null ? null : currentAd.getNativeInterstitialView();
    if (nativeView == null) {
      finish();
      return false;
    }
    // A View can have only one parent, and addView throws if it is still attached elsewhere, so it
    // is detached first.
    if (nativeView.getParent() instanceof ViewGroup) {
      ((ViewGroup) nativeView.getParent()).removeView(nativeView);
    }
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
        Gravity.CENTER
    );
    rootLayout.addView(nativeView, layoutParams);
    return true;
  }

  public final void addCountdownView() {
    // With a density of 2.75, 45 dp gives round(123.75) = 124 px per side.
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(45), dpToPx(45));
    layoutParams.gravity = Gravity.TOP | Gravity.END;
    layoutParams.setMargins(0, dpToPx(25), dpToPx(14), 0);
    CountdownView countdownView = new CountdownView(this);
    countdownView.setLayoutParams(layoutParams);
    countdownView.setTotalSeconds(5);
    countdownView.setTextSize(spToPx(16));
    countdownView.setIconSize(dpToPx(18));
    countdownView.setProgressColor(Color.parseColor("#e67e22"));
    countdownView.setBackgroundColor(Color.parseColor("#33000000"));
    countdownView.setTextColor(Color.WHITE);
    countdownView.setIconColor(Color.WHITE);
    // The skip tap is wired only when the countdown finishes, so the screen cannot be closed by it
    // during the first five seconds.
    countdownView.setOnCountdownFinishedListener(
        () -> countdownView.setOnSkipClickListener(this::finish));
    rootLayout.addView(countdownView);
    countdownView.start();
  }

  public final int dpToPx(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final int spToPx(int value) {
    return Math.round(value * getResources().getDisplayMetrics().scaledDensity);
  }
}
