/*
 * Full-screen activity that shows a native ad view handed over through static fields, with a
 * countdown skip button placed on top. The caller sets nativeAdView, and optionally
 * pendingController, before the activity starts, because onCreate reads them. onCreate clears the
 * layout's root, adds the ad view, then adds the skip button. onDestroy reports the display to the
 * pending controller and clears it.
 */
package com.adsdk.android.ads.interstitial.max;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.adsdk.core.CountdownView;
import com.adsdk.core.NativeInterstitialAd;
import com.union.core.R;

public class OxNativeInterstitialActivity extends Activity {
    public FrameLayout rootView;
    public CountdownView skipView;
    /**
     * Static and shared by all instances; cleared in onDestroy, so the next activity reports only
     * a controller set again before it starts.
     */
    public static NativeInterstitialAd pendingController;
    /**
     * Not cleared in onDestroy, so the view stays referenced here until it is replaced.
     */
    public static View nativeAdView;

    public static void setPendingController(NativeInterstitialAd controller) {
        OxNativeInterstitialActivity.pendingController = controller;
    }
    public static void setNativeAdView(View nativeAdView) {
        OxNativeInterstitialActivity.nativeAdView = nativeAdView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window feature must be requested before setContentView, which Android requires
        // before any content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ox_native_interstitial);
        rootView = findViewById(R.id.root_view);
        // Clears the layout's own children; the ad view is added first and the skip view last, so
        // the skip view is drawn above the ad.
        rootView.removeAllViews();
        rootView.setVisibility(View.VISIBLE);
        addNativeAdView();
        setupSkipView();
        rootView.addView(skipView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingController != null) {
            pendingController.reportDisplay();
        }
        pendingController = null;
    }
    /**
     * 添加渲染的AdView
     */
    public final void addNativeAdView() {
        if (nativeAdView != null) {
            // 添加广告View
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );
            params.gravity = Gravity.CENTER;
            // A view can have only one parent, and addView throws IllegalStateException if it
            // still has one, so it is detached from any earlier container first.
            if (nativeAdView.getParent() instanceof ViewGroup) {
                ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
            }
            rootView.addView(nativeAdView, params);
        }
    }
    public final void closeActivity() {
        finish();
    }
    public final void setupSkipView() {
        // 创建布局参数
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(45),dpToPx(45));
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(0, dpToPx(25), dpToPx(14), 0);
        // 创建CountdownView
        skipView = new CountdownView(this);
        skipView.setLayoutParams(params);
        skipView.setTotalSeconds(5);
        skipView.setTextSize(spToPx(16)); // Set text size in sp
        skipView.setIconSize(dpToPx(18)); // Set icon size in dp
        skipView.setProgressColor(Color.parseColor("#e67e22")); // Set progress color
        skipView.setBackgroundColor(Color.parseColor("#33000000")); // Set background color to 0x33
        // Set text and icon colors
        skipView.setTextColor(Color.WHITE); // Set text color
        skipView.setIconColor(Color.WHITE); // Set icon color
        // Set up the listener for countdown completion
        skipView.setOnCountdownFinishedListener(() -> skipView.setOnSkipClickListener(this::closeActivity));
        // Start the countdown
        skipView.start();
    }
    // dp单位转像素
    public final int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Rounds dp times density, e.g. 25 dp at density 2.75 gives 68.75, which rounds to 69 px.
        return Math.round(dp * density);
    }
    // sp单位转像素
    public final int spToPx(int sp) {
        float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font scale, e.g. 16 sp at 3.0 gives 48 px.
        return Math.round(sp * scaledDensity);
    }
}
