/*
 * Full-screen activity that shows a native interstitial ad view handed over through static fields
 * before launch. onCreate clears the root layout, adds the ad view, then adds a countdown skip
 * button on top of it. The button becomes clickable only once its five-second countdown ends, and
 * clicking it finishes the activity. On destroy, the activity tells the native ad it was closed
 * and drops the static ad reference.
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
import com.prilaren.ads.adapter.max.interstitial.OxMaxNativeInterstitialAd;
import com.prilaren.core.R;

public class OxNativeInterstitialActivity extends Activity {

    /**
     * Static hand-off slots that setNativeAd and setNativeAdView must fill before the activity
     * starts. If they are empty, the screen shows only the skip button and closing notifies
     * nothing.
     */
    public static OxMaxNativeInterstitialAd sNativeAd;
    public static View sAdView;

    public FrameLayout rootLayout;
    public CountdownView skipButton;

    public static void setNativeAd(OxMaxNativeInterstitialAd ad) {
        sNativeAd = ad;
    }

    public static void setNativeAdView(View view) {
        sAdView = view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Android rejects window features once content is added, so this must run before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ox_native_interstitial);

        rootLayout = findViewById(R.id.root_view);
        rootLayout.removeAllViews();
        rootLayout.setVisibility(View.VISIBLE);

        attachAdView();
        setupSkipButton();
        // Added after the ad view so the FrameLayout draws it above the ad.
        rootLayout.addView(skipButton);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if (sNativeAd != null) {
            sNativeAd.notifyAdClosed();
        }
        sNativeAd = null;
    }

    public final void attachAdView() {
        if (sAdView != null) {
            FrameLayout.LayoutParams lp =
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    );
            lp.gravity = Gravity.CENTER;

            // A view can have only one parent, so the ad view is detached from any earlier
            // container before it is added here.
            if (sAdView.getParent() != null) {
                ((ViewGroup) sAdView.getParent()).removeView(sAdView);
            }

            rootLayout.addView(sAdView, lp);
        }
    }

    public final void close() {
        finish();
    }

    public final void setupSkipButton() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(45), dpToPx(45));
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.setMargins(0, dpToPx(25), dpToPx(14), 0);

        skipButton = new CountdownView(this);
        skipButton.setLayoutParams(lp);
        skipButton.setTotalSeconds(5);
        skipButton.setTextSize(spToPx(16));
        skipButton.setIconSize(dpToPx(18));
        skipButton.setProgressColor(Color.parseColor("#e67e22"));
        skipButton.setBackgroundColor(Color.parseColor("#33000000"));
        skipButton.setTextColor(Color.WHITE);
        skipButton.setIconColor(Color.WHITE);
        // 倒计时结束后才允许点击跳过
        skipButton.setOnCountdownFinishedListener(() -> skipButton.setOnSkipClickListener(this::close));
        skipButton.start();
    }

    public final int dpToPx(int dp) {
        // Rounds to the nearest pixel. For example, 45dp at density 2.75 gives 123.75, which
        // rounds to 124.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final int spToPx(int sp) {
        return Math.round(sp * getResources().getDisplayMetrics().scaledDensity);
    }
}
