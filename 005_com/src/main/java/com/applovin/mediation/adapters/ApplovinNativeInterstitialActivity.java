/*
 * Shows a preloaded native ad view full screen as an interstitial. The view and the interstitial
 * listener come from the ApplovinNativeAdHolder instance, which must be filled before this
 * activity starts. The activity reports displayed, display-failed and hidden events to that
 * listener. The close button appears only after a delay, and whether it is visible survives
 * recreation through the saved state.
 */
package com.applovin.mediation.adapters;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.union.core.R;

public class ApplovinNativeInterstitialActivity extends AppCompatActivity {

    /**
     * Bundle key for the close button's visibility, so a recreated activity can show the button at
     * once instead of making the user wait again.
     */
    private static final String CLOSE_BTN_VISIBLE = "close_btn_visible";
    private boolean isCloseBtnVisible;
    private Handler handler;
    private MaxInterstitialAdapterListener listener;

    @Override
    public void onBackPressed() {
        // back press is ignored; the ad is closed only through the close button
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View nativeAdView = ApplovinNativeAdHolder.getInstance().getNativeAdView();
        listener = ApplovinNativeAdHolder.getInstance().getListener();

        // Without a view there is nothing to show, so the activity closes and reports a display
        // failure instead of a display.
        if (nativeAdView == null) {
            finish();
            notifyAdDisplayFailed();
            return;
        }

        // A view can have only one parent, and after recreation the view may still sit in the
        // previous activity's content, so it is detached before setContentView.
        if (nativeAdView.getParent() != null) {
            ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
        }

        setContentView(nativeAdView);

        // To handle screen Rotation as we are removing adview from its parent and allowing only 1 parent at a time
        if (savedInstanceState != null) {
            isCloseBtnVisible = savedInstanceState.getBoolean(CLOSE_BTN_VISIBLE);
        }

        ImageView closeImg = nativeAdView.findViewById(R.id.ivClose);
        closeImg.setOnClickListener(v -> {
            notifyAdClosed();
            finish();
        });
        closeImg.setVisibility(isCloseBtnVisible ? View.VISIBLE : View.GONE);
        // Example: a rotation 3 seconds in restores false, so the 5 second wait starts over; a
        // rotation after the wait restores true and the button shows at once.
        if (!isCloseBtnVisible) {
            startTimerForCloseBtn(closeImg);
        }

        // Displayed is reported only on the first creation, not again when the activity is
        // recreated.
        if (savedInstanceState == null) {
            notifyAdDisplayed();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean(CLOSE_BTN_VISIBLE, isCloseBtnVisible);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        // The holder is cleared only when the activity is really finishing, so a rotation keeps
        // the view for the recreated activity.
        if (isFinishing()) {
            ApplovinNativeAdHolder.getInstance().destroy();
        }
    }

    private void hideSystemUI() {
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Hides the system bars again each time the window regains focus, since the flags can be
     * cleared while focus is elsewhere.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemUI();
    }

    private void startTimerForCloseBtn(final ImageView closeImg) {
        handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread after 5000 ms and sets the flag so that onSaveInstanceState
        // keeps the button visible across recreation.
        handler.postDelayed(() -> {
            if (!isFinishing() && closeImg != null) {
                closeImg.setVisibility(View.VISIBLE);
                ApplovinNativeInterstitialActivity.this.isCloseBtnVisible = true;
            }
        }, 5000);
    }

    private void notifyAdDisplayed() {
        if (listener != null) {
            listener.onInterstitialAdDisplayed();
        }
    }

    private void notifyAdDisplayFailed() {
        if (listener != null) {
            listener.onInterstitialAdDisplayFailed(MaxAdapterError.UNSPECIFIED);
        }
    }

    private void notifyAdClosed() {
        if (listener != null) {
            listener.onInterstitialAdHidden();
        }
    }
}
