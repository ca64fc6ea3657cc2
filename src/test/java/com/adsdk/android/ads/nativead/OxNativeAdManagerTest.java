/*
 * Checks that a native ad unit from the started SDK loads from both of its ad sources, renders
 * into a ViewBinder layout, hides and comes back, and handles a failed load. Each test runs setUp
 * first: it clears the process-wide singletons and StandIn state, sets the static fill texts,
 * starts the SDK and builds a "main_native" manager with a binder and a recording listener. The
 * tests then call loadAd, poll with await until the listener or the view tree shows the expected
 * state, and read the bound TextViews. tearDown destroys the manager and clears the static fields,
 * because they would otherwise carry over into the next test in the same process.
 */
package com.adsdk.android.ads.nativead;

import static com.adsdk.core.ConfigTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.core.ConfigTestSupport;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.mediation.nativeAds.MaxNativeAdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.prilaren.core.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Native: OxNativeAdManager from the SDK start, rendered through a ViewBinder. */
@RunWith(RobolectricTestRunner.class)
public class OxNativeAdManagerTest {
    /**
     * Records listener callbacks as strings in call order; a failure is stored as "failed: " plus
     * the error, and the third test checks for that prefix.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private OxNativeAdManager nativeAd;

    @Before
    public void setUp() {
        // The singletons must be cleared before startSdk, or the SDK would start on state left by
        // an earlier test.
        ConfigTestSupport.reset();
        StandIn.reset();
        // Static fill values that the loaded ads take their assets from; the tests assert these
        // exact strings in the bound views.
        MaxNativeAd.fillTitle = "Max title";
        MaxNativeAd.fillCallToAction = "Install";
        NativeAd.fillHeadline = "Admob headline";
        NativeAd.fillBody = "Admob body";
        ConfigTestSupport.startSdk();
        // setup() drives the Activity to resumed, so a container set as its content view is on
        // screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        nativeAd = OxNativeAdManager.createAd(activity, "main_native");
        // The title, body, action and icon ids given here are the ids that text() later reads back
        // from the rendered view.
        nativeAd.setViewBinder(new ViewBinder.Builder().setLayoutId(R.layout.layout_native_banner_ad)
                .setTitleId(R.id.ad_headline).setBodyId(R.id.ad_body).setActionId(R.id.ad_action)
                .setIconId(R.id.ad_icon).build());
        // Only the load, load-failure and display callbacks are recorded; the tests need nothing
        // else.
        nativeAd.setAdListener(new NativeAdListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdLoadFailed(String unit, String error) { events.add("failed: " + error); }
            @Override public void onAdDisplayed() { events.add("displayed"); }
        });
    }

    @After
    public void tearDown() {
        nativeAd.destroyAd();
        // The chained assignment sets both static fields to null.
        MaxNativeAd.fillTitle = MaxNativeAd.fillCallToAction = null;
        NativeAd.fillHeadline = NativeAd.fillBody = null;
        OxAdConfigManager.release();
    }

    /**
     * Setting the container as the content view attaches it to the window; the second test shows
     * its AdMob ad only into an attached container, the one it waits on for "displayed".
     */
    private FrameLayout attachedContainer() {
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        return container;
    }

    /**
     * Throws a NullPointerException if root has no view with that id, and a ClassCastException if
     * the view is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeLoadsAndRendersTheAdsAssetsIntoTheBoundViews() {
        nativeAd.loadAd();
        // Waits for both the callback and isReady, since the callback alone does not show that the
        // manager reports an ad.
        await(() -> events.contains("loaded") && nativeAd.isReady());

        FrameLayout container = attachedContainer();
        nativeAd.showAd(container, "feed");
        // Rendering may be posted to the main looper, so the test polls for the first child
        // instead of reading it at once.
        await(() -> container.getChildCount() > 0);

        // Both ids of main_native load; the MAX one pays more and shows first.
        MaxNativeAdView maxView = (MaxNativeAdView) container.getChildAt(0);
        assertEquals("max_native_1", maxView.getRenderedAd().getAdUnitId());
        assertEquals("Max title", text(maxView, R.id.ad_headline));
        assertEquals("Install", text(maxView, R.id.ad_action));
    }

    @Test
    public void theNextShowTakesTheNextAdAndAHiddenAdComesBack() {
        nativeAd.loadAd();
        await(() -> events.contains("loaded"));
        // Gives the second ad id about 500 ms of wall time to finish loading after the first
        // "loaded" callback, while await keeps running the main looper.
        long bothLoaded = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > bothLoaded);
        FrameLayout first = new FrameLayout(activity);
        // The first show goes into a detached container and takes the higher-paying MAX ad; the
        // next show takes the remaining AdMob ad.
        nativeAd.showAd(first);
        FrameLayout second = attachedContainer();
        nativeAd.showAd(second);
        await(() -> events.contains("displayed"));

        // The AdMob ad is bound by the adapter itself and reports its impression on screen.
        NativeAdView admobView = (NativeAdView) second.getChildAt(0);
        assertEquals("Admob headline", text(admobView, R.id.ad_headline));
        assertEquals("Admob body", text(admobView, R.id.ad_body));
        assertTrue(first.getChildAt(0) instanceof MaxNativeAdView);

        // hidAd hides the shown view instead of removing it: the view becomes GONE and the manager
        // still reports an ad ready.
        nativeAd.hidAd();
        await(() -> admobView.getVisibility() == View.GONE);
        assertTrue(nativeAd.isReady());
        // Showing into the same container makes the same view visible again instead of adding a
        // new one, which assertSame checks.
        nativeAd.showAd(second);
        await(() -> admobView.getVisibility() == View.VISIBLE);
        assertSame(admobView, second.getChildAt(0));
    }

    @Test
    public void aFailedLoadReachesTheHostAndShowWithoutAdsShowsNothing() {
        // Both sources are made to fail, MAX through StandIn and AdMob through a reported
        // LoadAdError, so the host hears a load failure.
        StandIn.failNextLoad = true;
        com.google.android.gms.ads.MobileAds.loadErrorToReport =
                new com.google.android.gms.ads.LoadAdError(3, "No fill", "d", null);
        try {
            nativeAd.loadAd();
            await(() -> !events.isEmpty());
        } finally {
            // Cleared in finally so the static error cannot leak into later tests, even when the
            // await times out.
            com.google.android.gms.ads.MobileAds.loadErrorToReport = null;
        }
        // The event text doubles as the assertion message, so a failure prints what was received
        // instead.
        assertTrue(events.get(0), events.get(0).startsWith("failed: "));
        assertFalse(nativeAd.isReady());
        FrameLayout container = attachedContainer();
        nativeAd.showAd(container);
        // Checked without waiting: with no ad loaded, showAd adds nothing to the container.
        assertEquals(0, container.getChildCount());
    }
}
