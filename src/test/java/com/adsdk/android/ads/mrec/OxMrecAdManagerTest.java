/*
 * Runs MREC units from SDK start into a FrameLayout that is set as an activity's content: the
 * AdMob path with the bundled main_mrec, and the MAX path after a remote config adds max_mrec.
 * Every manager made through mrec is kept in created, so tearDown destroys it even if an assertion
 * fails midway.
 */
package com.adsdk.android.ads.mrec;

import static com.adsdk.core.ConfigTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.core.ConfigTestSupport;
import com.applovin.impl.sdk.StandIn;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** MREC: OxMrecAdManager from the SDK start into a host container. */
@RunWith(RobolectricTestRunner.class)
public class OxMrecAdManagerTest {
    /**
     * Listener events in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Managers to destroy in tearDown.
     */
    private final List<OxMrecAdManager> created = new ArrayList<>();
    private FrameLayout container;

    @Before
    public void setUp() {
        ConfigTestSupport.reset();
        StandIn.reset();
        ConfigTestSupport.startSdk();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        created.forEach(OxMrecAdManager::destroyAd);
        OxAdConfigManager.release();
    }

    private OxMrecAdManager mrec(String name) {
        OxMrecAdManager mrec = OxMrecAdManager.createAd(container.getContext(), name);
        created.add(mrec);
        mrec.setAdListener(new MrecAdListener() {
            @Override public void onAdLoaded() { events.add("loaded"); }
            @Override public void onAdLoadFailed(String unit, String error) { events.add("failed: " + error); }
            @Override public void onAdDisplayed() { events.add("displayed"); }
            @Override public void onAdClicked() { events.add("clicked"); }
        });
        return mrec;
    }

    @Test
    public void mrecLoadsShowsInTheContainerHidesAndIsDestroyed() {
        OxMrecAdManager mrec = mrec("main_mrec");
        // showAd is called before loadAd; the view is displayed once the load completes.
        mrec.showAd(container, "menu");
        mrec.loadAd();
        await(() -> events.contains("displayed"));

        // The shipped main_mrec keeps its last enabled id: admob_mrec_1.
        AdView adView = (AdView) container.getChildAt(0);
        assertEquals("admob_mrec_1", adView.getAdUnitId());
        assertEquals(AdSize.MEDIUM_RECTANGLE, adView.getAdSize());
        // Exactly one load and one display: showing before loading did not cause a second display.
        assertEquals(List.of("loaded", "displayed"), events);
        adView.performClick();
        await(() -> events.contains("clicked"));

        // Hiding both hides and pauses the view; await waits until both have happened.
        mrec.hidAd();
        await(() -> adView.getVisibility() == View.GONE && adView.isPaused());
        mrec.destroyAd();
        // After destroyAd, createAd for the same name returns a new manager, not the destroyed
        // one.
        assertNotSame(mrec, OxMrecAdManager.createAd(container.getContext(), "main_mrec"));
    }

    @Test
    public void aDestroyedMrecIsNotReady() {
        OxMrecAdManager mrec = mrec("main_mrec");
        mrec.loadAd();
        await(mrec::isReady);
        mrec.hidAd();
        mrec.destroyAd();
        // Even a loaded unit reports not ready once destroyed.
        assertFalse(mrec.isReady());
    }

    @Test
    public void maxMrecIsAMrecSizedViewThatFollowsAutoRefresh() {
        // Version 9 is above the bundled 3, so the fetch replaces the config and adds max_mrec.
        ConfigTestSupport.setRemote(ConfigTestSupport.map("ADSDK_Config", "{\"version\":9,\"default\":{\"mrec\":"
                + "{\"max_mrec\":{\"ids\":[{\"adType\":\"mrec\",\"id\":\"max_mrec_r\",\"mediation\":\"max\"}]}}}}"));
        OxAdSdkManager.getInstance().onRemoteConfigFetchCompleted();
        // Waits for the reload, because the unit must exist before createAd looks it up.
        await(() -> "9".equals(OxAdConfigManager.getInstance().getConfigVersion()));
        OxMrecAdManager mrec = mrec("max_mrec");
        mrec.loadAd();
        await(() -> events.contains("loaded"));
        // Loading alone adds no view to the container; only showAd does.
        assertFalse(container.getChildCount() > 0);
        // Auto refresh is stopped before showing, so the view starts with it off.
        mrec.stopAutoRefresh();
        mrec.showAd(container);
        await(() -> events.contains("displayed"));

        MaxAdView adView = (MaxAdView) container.getChildAt(0);
        assertEquals("max_mrec_r", adView.getAdUnitId());
        // Height is 250 dp converted to pixels for the container's density.
        assertEquals(AppLovinSdkUtils.dpToPx(container.getContext(), 250), adView.getLayoutParams().height);
        assertFalse(adView.isAutoRefreshEnabled());
        mrec.startAutoRefresh();
        await(adView::isAutoRefreshEnabled);
        // cancelShow hides the view and leaves the unit not ready.
        mrec.cancelShow();
        await(() -> adView.getVisibility() == View.GONE);
        assertFalse(mrec.isReady());
    }
}
