/*
 * Shows the ad view prepared by OxMaxNativeInterstitialAd in a full-screen activity, with a
 * five-second countdown in the top-right corner that becomes a close control only once it
 * finishes. The ad and its view arrive through static fields that must be set before launch.
 * onCreate moves the view into the root layout, and onDestroy reports the close and clears both
 * fields.
 */
package com.prilaren.ads.adapter.max.interstitial;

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
import com.prilaren.core.R;

/**
 * 全屏展示 {@link OxMaxNativeInterstitialAd} 原生插页广告的 Activity
 */
public class OxNativeInterstitialActivity extends Activity {
    private static final String TAG = "NativeInterstitial";
    /**
     * Static so the launching ad can hand objects over without the Intent; only one ad and view
     * can be held at a time.
     */
    private static OxMaxNativeInterstitialAd nativeInterstitialAd;
    private static View mNativeAdView;
    private FrameLayout rootView;
    private CountdownView countdownView;

    public static void setAd(OxMaxNativeInterstitialAd ad) {
        nativeInterstitialAd = ad;
    }

    public static void setNativeAdView(View view) {
        mNativeAdView = view;
    }

    private void addFullScreenAdView() {
        if (mNativeAdView != null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // The view may still be attached to an earlier parent, and addView throws if the child
            // already has one, so it is detached first.
            if (mNativeAdView.getParent() != null) {
                ((ViewGroup) mNativeAdView.getParent()).removeView(mNativeAdView);
            }
            rootView.addView(mNativeAdView, params);
        }
    }

    private void navigateToMain() {
        finish();
    }

    private void createCountdownView() {
        // A 45dp square; at density 2.0 it is 90 px, with margins of 50 px on top and 28 px on the
        // right.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dpToPx(45), dpToPx(45));
        params.gravity = Gravity.TOP | Gravity.END;
        params.setMargins(0, dpToPx(25), dpToPx(14), 0);

        countdownView = new CountdownView(this);
        countdownView.setLayoutParams(params);
        countdownView.setTotalSeconds(5);
        countdownView.setTextSize(spToPx(16));
        countdownView.setIconSize(dpToPx(18));
        countdownView.setProgressColor(Color.parseColor("#e67e22"));

        countdownView.setBackgroundColor(Color.parseColor("#33000000"));
        countdownView.setTextColor(Color.WHITE);
        countdownView.setIconColor(Color.WHITE);

        // 倒计时结束后才允许点击关闭
        countdownView.setOnCountdownFinishedListener(() -> {
            // The skip listener is attached only when the countdown finishes, so the control
            // cannot close the activity before then.
            countdownView.setOnSkipClickListener(this::navigateToMain);
        });

        countdownView.start();
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel; for example 25 dp at density 2.75 gives 68.75, which
        // becomes 69.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private int spToPx(int sp) {
        return Math.round(sp * getResources().getDisplayMetrics().scaledDensity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ox_native_interstitial);
        rootView = findViewById(R.id.root_view);
        // Clears the layout's own children so only the ad view and the countdown remain; the
        // countdown is added last so it draws on top.
        rootView.removeAllViews();
        rootView.setVisibility(View.VISIBLE);
        addFullScreenAdView();
        createCountdownView();
        rootView.addView(countdownView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs however the activity ends, whether by the skip control or otherwise, so the ad
        // always hears of the close before the static references are dropped.
        if (nativeInterstitialAd != null) {
            nativeInterstitialAd.notifyAdClosed();
        }
        nativeInterstitialAd = null;
        mNativeAdView = null;
    }
}
