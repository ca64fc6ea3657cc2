/*
 * Checks AdMob and AppLovin native ids placed in interstitial units. A remote config puts a native
 * id in the unit, the manager loads it, and showAd starts OxNativeInterstitialActivity; the test
 * builds that screen itself from the started intent, because Robolectric does not launch started
 * activities. The screen takes its ad from a pending slot on the activity class, and a screen
 * created with nothing pending finishes at once. tearDown resets MobileAds and the headline, which
 * are static and would otherwise carry into later tests.
 */
package com.adsdk.android.ads.interstitial;

import static com.adsdk.core.ConfigTestSupport.await;
import static com.adsdk.core.ConfigTestSupport.map;
import static com.adsdk.core.ConfigTestSupport.setRemote;
import static com.adsdk.core.ConfigTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.core.ConfigTestSupport;
import com.adsdk.core.CountdownView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.prilaren.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An AdMob native id in an interstitial unit: the 002 handler binds it, the 002 screen shows it. */
@RunWith(RobolectricTestRunner.class)
public class OxNativeInterstitialActivityTest {

    /**
     * Listener events in arrival order, compared whole.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        ConfigTestSupport.reset();
    }

    @After
    public void tearDown() {
        OxAdConfigManager.release();
        MobileAds.resetStandIn();
        NativeAd.fillHeadline = null;
    }

    @Test
    public void anAdmobNativeInterstitialIsBoundShownFullScreenAndClosedAfterTheCountdown() {
        // Set before startSdk, so from the start main_inter holds only this native id.
        setRemote(map("ADSDK_Config", "{\"version\":5,\"default\":{\"interstitial\":{\"main_inter\":{\"ids\":["
                + "{\"adType\":\"native\",\"id\":\"admob_native_inter_1\",\"mediation\":\"admob\"}]}}}}"));
        // Headline the bound ad view must show in its title.
        NativeAd.fillHeadline = "Play now";
        startSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        OxInterstitialAdManager inter = OxInterstitialAdManager.createAd(game, "main_inter");
        inter.setAdListener(new InterstitialAdListener() {
            @Override public void onAdDisplayed() { events.add("displayed"); }
            @Override public void onAdClosed() { events.add("closed"); }
        });
        inter.loadAd();
        await(inter::isReady);

        inter.showAd(game, "level_end");
        // 200 ms of main-looper time lets showAd post the start of the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started;
        // Skips other started activities until the native screen's intent appears.
        do {
            started = shadowOf(game).getNextStartedActivity();
        } while (!OxNativeInterstitialActivity.class.getName().equals(started.getComponent().getClassName()));
        ActivityController<OxNativeInterstitialActivity> screen =
                Robolectric.buildActivity(OxNativeInterstitialActivity.class, started).setup();
        ViewGroup root = screen.get().findViewById(R.id.root_view);
        // Child 0 of the root is the ad view; child 1 is clicked below to close.
        NativeAdView adView = (NativeAdView) root.getChildAt(0);
        assertEquals("Play now", ((TextView) adView.findViewById(R.id.tvTitle)).getText().toString());
        // Advances 6 s, past the countdown the test's name refers to, before the close view is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        root.getChildAt(1).performClick();
        assertTrue(screen.get().isFinishing());
        // Driving the screen to destroy and draining the looper lets the close callback arrive
        // before events is checked.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("displayed", "closed"), events);
        inter.destroyAd();
    }

    @Test
    public void aShownNativeInterstitialIsUsedUpSoTheNextShowIsANewlyLoadedAd() throws Exception {
        // Two units, one per mediation, so the loop checks that the ad is used up on each.
        setRemote(map("ADSDK_Config", "{\"version\":5,\"default\":{\"interstitial\":{"
                + "\"max_native\":{\"ids\":[{\"adType\":\"native\",\"id\":\"max_native_inter_1\",\"mediation\":\"max\"}]},"
                + "\"admob_native\":{\"ids\":[{\"adType\":\"native\",\"id\":\"admob_native_inter_1\",\"mediation\":\"admob\"}]}}}}"));
        startSdk();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        for (String unit : Arrays.asList("max_native", "admob_native")) {
            OxInterstitialAdManager inter = OxInterstitialAdManager.createAd(game, unit);
            inter.loadAd();
            await(inter::isReady);
            Thread.sleep(1000); // the reload after close passes the 1 s load spacing
            View first = showAndClose(game, inter);
            await(inter::isReady);
            // The second show must bind a different view object, so the first ad was not shown
            // again.
            assertNotSame(unit, first, showAndClose(game, inter));
            inter.destroyAd();
        }
    }

    /** Shows the unit, closes its screen and returns the ad view the screen showed. */
    @SuppressWarnings("unchecked")
    private static View showAndClose(Activity game, OxInterstitialAdManager inter) throws Exception {
        inter.showAd(game, "level_end");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent started;
        do {
            started = shadowOf(game).getNextStartedActivity();
        } while (!started.getComponent().getClassName().endsWith(".OxNativeInterstitialActivity"));
        // The intent was matched by class-name suffix, so the class is loaded from the intent's
        // full name.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
        View adView = ((ViewGroup) screen.get().findViewById(R.id.root_view)).getChildAt(0);
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return adView;
    }

    @Test
    public void aNoFillLeavesTheUnitNotReadyAndTheScreenWithoutAPendingAdFinishesAtOnce() {
        setRemote(map("ADSDK_Config", "{\"version\":5,\"default\":{\"interstitial\":{\"main_inter\":{\"ids\":["
                + "{\"adType\":\"native\",\"id\":\"admob_native_inter_1\",\"mediation\":\"admob\"}]}}}}"));
        // Makes the AdMob load report a no-fill error.
        MobileAds.loadErrorToReport = new LoadAdError(3, "No fill.", "com.google.android.gms.ads", null);
        startSdk();
        // The application context is enough here, since this unit is never shown.
        OxInterstitialAdManager inter = OxInterstitialAdManager.createAd(RuntimeEnvironment.getApplication(), "main_inter");
        inter.setAdListener(new InterstitialAdListener() {
            @Override public void onAdLoadFailed(String unit, String error) { events.add("failed"); }
        });
        inter.loadAd();
        await(() -> !events.isEmpty());
        assertFalse(inter.isReady());
        inter.destroyAd();

        // With nothing pending, the screen finishes during creation and adds no views.
        OxNativeInterstitialActivity.setPendingAd(null);
        OxNativeInterstitialActivity screen = Robolectric.buildActivity(OxNativeInterstitialActivity.class).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(0, screen.rootLayout.getChildCount());
        // Only the load failure was heard: nothing was displayed or closed.
        assertEquals(Arrays.asList("failed"), events);
    }
}
