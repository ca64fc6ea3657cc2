package com.adsdk.android.ads.interstitial.max;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.adsdk.admob.CountdownView;
import com.adsdk.admob.NativeInterstitialAd;
import com.prilaren.core.R;

/**
 * Displays a preloaded native ad as a full-screen interstitial with a countdown skip button.
 */
public class OxNativeInterstitialActivity extends Activity {

    // Static reference for passing the ad to this Activity
    public static NativeInterstitialAd pendingAd;
    public FrameLayout rootView;
    public CountdownView countdownView;

    public static void setAd(NativeInterstitialAd ad) {
        pendingAd = ad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup fullscreen window
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.activity_ox_native_interstitial);
        rootView = (FrameLayout) findViewById(R.id.root_view);

        // Clear existing views
        rootView.removeAllViews();
        rootView.setVisibility(View.VISIBLE);
        
        // Inflate and display ad
        attachAd();
        
        // Setup countdown after ad is attached
        setupCountdown();
        // Added after the ad view so the countdown draws on top of it, since a FrameLayout stacks
        // children in the order they are added.
        rootView.addView(countdownView);

    }

    /**
     * Setup countdown button overlay
     */
    public final void setupCountdown() {
        // A 45 dp square, 25 dp below the top and 14 dp in from the end edge.
        int sizePx = dpToPx(45);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(sizePx, sizePx);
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

        countdownView.setOnCountdownFinishedListener(() -> {
            // The skip listener is bound only after the countdown finishes; before that, this code
            // sets no skip action.
            countdownView.setOnSkipClickListener(this::finishActivity);
        });

        countdownView.start();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove ad view from root view before hiding
        if (rootView != null && pendingAd != null && pendingAd.getAdView() != null) {
            // Detach on every destroy so that a recreated Activity can add the ad view to its new
            // root.
            rootView.removeView(pendingAd.getAdView());
        }

        // Hide and release ad only when Activity is actually finishing
        if (pendingAd != null && isFinishing()) {
            pendingAd.hide();
            pendingAd.release();
            pendingAd = null;
        }

        // Stop countdown
        if (countdownView != null) {
            countdownView.cancel();
        }
    }

    /**
     * Inflate and attach the ad view to rootView
     */
    public final void attachAd() {
        if (pendingAd == null) {
            return;
        }


        View adView = pendingAd.inflateView(this);
        // On a failed inflation the Activity finishes, but onCreate still adds the countdown
        // before it closes.
        if (adView == null) {
            finish();
            return;
        }


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        // A view can have only one parent, and addView throws if the view is still attached
        // elsewhere.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }

        rootView.addView(adView, params);
    }

    /**
     * Finish activity
     */
    public final void finishActivity() {
        finish();
    }

    /**
     * Convert dp to pixels
     */
    public final int dpToPx(int dp) {
        // For example, 45 dp at density 2.0 gives 90 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Convert sp to pixels
     */
    public final int spToPx(int sp) {
        return Math.round(sp * getResources().getDisplayMetrics().scaledDensity);
    }
}
