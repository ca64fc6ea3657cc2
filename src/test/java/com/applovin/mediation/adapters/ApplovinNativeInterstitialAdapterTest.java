package com.applovin.mediation.adapters;

import static com.applovin.mediation.adapters.MaxHostRecorder.params;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.applovin.sdk.AppLovinSdk;
import com.prilaren.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

/** MAX loads the native-as-interstitial adapter by name; the ad shows in its own screen. */
@RunWith(RobolectricTestRunner.class)
public class ApplovinNativeInterstitialAdapterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final MaxHostRecorder host = new MaxHostRecorder();

    @After
    public void tearDown() {
        StandIn.reset();
        ApplovinNativeAdHolder.getInstance().destroy();
    }

    @Test
    public void maxLoadsTheAdapterByNameAndTheNativeAdShowsInItsScreenUntilClosed() throws Exception {
        // Built by reflection through the one-AppLovinSdk constructor, as MAX does, so a renamed
        // class or a changed constructor fails here.
        ApplovinNativeInterstitialAdapter adapter = (ApplovinNativeInterstitialAdapter)
                Class.forName("com.applovin.mediation.adapters.ApplovinNativeInterstitialAdapter")
                        .getConstructor(AppLovinSdk.class).newInstance(AppLovinSdk.getInstance(activity));
        adapter.initialize(null, activity, (status, message) -> host.events.add("init " + status));
        Bundle custom = new Bundle();
        // ui_style 3 is expected to select layout_native_interstitial_applovin3, which is checked
        // below.
        custom.putInt("ui_style", 3);
        adapter.loadInterstitialAd(params("native_inter_1", custom), activity, host);
        idle();
        adapter.showInterstitialAd(params("native_inter_1", custom), activity, host);
        idle();

        // Robolectric records the started Intent instead of launching it, so the screen is then
        // built from that same Intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ApplovinNativeInterstitialActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<ApplovinNativeInterstitialActivity> screen =
                Robolectric.buildActivity(ApplovinNativeInterstitialActivity.class, started).setup();
        MaxNativeAdView adView = (MaxNativeAdView) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.layout.layout_native_interstitial_applovin3, adView.getBinder().layoutResourceId);
        assertEquals("native_inter_1", adView.getRenderedAd().getAdUnitId());
        View close = adView.findViewById(R.id.ivClose);
        assertEquals(View.GONE, close.getVisibility());
        screen.get().onBackPressed();
        // Advancing the clock five seconds is what makes the hidden close button visible; a plain
        // idle would run no delayed work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        screen.destroy();

        assertEquals(Arrays.asList("init DOES_NOT_APPLY", "inter loaded", "inter displayed", "inter hidden"), host.events);
        assertTrue(screen.get().isFinishing());
        // After close and destroy, the holder is expected to hold no ad view.
        assertNull(ApplovinNativeAdHolder.getInstance().getNativeAdView());
    }

    @Test
    public void aShowBeforeAnyLoadAFailedLoadAndAScreenWithoutAHeldAdAreReportedAsFailures() throws Exception {
        ApplovinNativeInterstitialAdapter adapter = new ApplovinNativeInterstitialAdapter(AppLovinSdk.getInstance(activity));
        adapter.showInterstitialAd(params("native_inter_1", null), activity, host);
        idle();
        // A one-shot forced failure with third-party code 503, expected to come back as -5202/503.
        StandIn.failNextLoad = true;
        StandIn.loadErrorCode = 503;
        adapter.loadInterstitialAd(params("native_inter_1", null), activity, host);
        idle();

        // A held listener but a null ad: the screen is expected to finish at once and report
        // -5200.
        ApplovinNativeAdHolder.getInstance().setNativeAdAndListener(null, host);
        ApplovinNativeInterstitialActivity screen =
                Robolectric.buildActivity(ApplovinNativeInterstitialActivity.class).setup().get();

        assertTrue(screen.isFinishing());
        assertEquals(Arrays.asList("inter display failed -5204/0", "inter load failed -5202/503",
                "inter display failed -5200/0"), host.events);
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
