/*
 * Shows a native interstitial ad full screen inside its own activity. The caller hands the ad in
 * through the static setNativeAd before starting the activity. onCreate renders the ad's view into
 * the root frame, then lays a 5-second countdown over its top-right corner. Tapping skip closes
 * the activity, but that listener is only attached once the countdown ends. onDestroy detaches the
 * ad view and cancels the countdown; only when the activity is really finishing does it fire the
 * ad's close callbacks and clear the static reference.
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
import com.prilaren.core.R;

public class OxNativeInterstitialActivity extends Activity {
    /**
     * Static, so it outlives the activity instance; it is set before launch and cleared only in
     * onDestroy when finishing.
     */
    public static NativeInterstitialAd nativeAd;
    public FrameLayout rootLayout;
    public CountdownView countdownView;

    public static void setNativeAd(NativeInterstitialAd ad) {
        nativeAd = ad;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Must run before setContentView below, because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_ox_native_interstitial);
        rootLayout = findViewById(R.id.root_view);
        // Drops any children inflated from the layout, so only the ad view and the countdown end
        // up in the frame.
        rootLayout.removeAllViews();
        rootLayout.setVisibility(View.VISIBLE);

        // The ad view is added before the countdown, so the countdown is drawn on top of it.
        attachAdView();
        setupCountdownView();

        rootLayout.addView(countdownView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (rootLayout != null && nativeAd != null && nativeAd.getView() != null) {
            rootLayout.removeView(nativeAd.getView());
        }

        // If the activity is destroyed without finishing, for example on a configuration change,
        // the ad and its close callbacks are kept.
        if (nativeAd != null && isFinishing()) {
            nativeAd.onClosed();
            nativeAd.onAdClosed();
            nativeAd = null;
        }
        if (countdownView != null) {
            countdownView.cancel();
        }
    }

    public final void attachAdView() {
        if (nativeAd != null) {
            View adView = nativeAd.createAndRenderView(this);
            // When rendering yields no view, the activity finishes at once, although onCreate
            // still goes on to build the countdown.
            if(adView == null){
                finish();
                return;
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;

            // A view can have only one parent, and addView throws if the view is still attached
            // elsewhere.
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }

            rootLayout.addView(adView, params);
        }
    }

    public final void closeActivity(){
        finish();
    }
    public final void setupCountdownView() {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dpToPx(45), dpToPx(45));
        layoutParams.gravity = Gravity.END | Gravity.TOP;
        layoutParams.setMargins(0, dpToPx(25), dpToPx(14), 0);

        countdownView = new CountdownView(this);
        countdownView.setLayoutParams(layoutParams);
        countdownView.setTotalSeconds(5);
        countdownView.setTextSize(spToPx(16));
        countdownView.setIconSize(dpToPx(18));
        countdownView.setProgressColor(Color.parseColor("#e67e22"));
        countdownView.setBackgroundColor(Color.parseColor("#33000000"));
        countdownView.setTextColor(Color.WHITE);
        countdownView.setIconColor(Color.WHITE);
        // Skip closes the activity only after all 5 seconds have run, because the listener is
        // attached here.
        countdownView.setOnCountdownFinishedListener(() -> {
            countdownView.setOnSkipClickListener(this::closeActivity);
        });

        countdownView.start();
    }

    public final int dpToPx(int dp) {
        // At density 2.0, 45 dp becomes round(90.0) = 90 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public final int spToPx(int sp) {
        // scaledDensity also applies the user's font scale, so text grows with the system font
        // setting.
        return Math.round(sp * getResources().getDisplayMetrics().scaledDensity);
    }
}
