/*
 * Starts the SDK from an activity and waits until the manager reports initialized. It then checks
 * that APS took its app id from the config started alongside MAX, and that loading main_inter asks
 * APS to bid on the unit's slot before the load succeeds. OxAdConfigManager is released after each
 * test so the next one reads config afresh.
 */
package com.adsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adsdk.android.ads.OxAdSdkInitOptions;
import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.interstitial.InterstitialAdListener;
import com.adsdk.android.ads.interstitial.OxInterstitialAdManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.prilaren.amazon.adapter.OxApsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** APS bids: APS starts with the MAX platform, and a MAX unit with an APS slot bids first. */
@RunWith(RobolectricTestRunner.class)
public class OxApsAdManagerTest {

    @After
    public void tearDown() {
        OxAdConfigManager.release();
    }

    @Test
    public void apsStartsWithMaxAndTheInterstitialBidsItsSlotBeforeLoading() throws Exception {
        // Consent is reset before initialize so leftover consent from other tests cannot change
        // the start.
        ConsentTestSupport.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OxAdSdkManager.getInstance().initialize(activity, new OxAdSdkInitOptions.Builder("app").build());
        // No init listener is set here, so the test polls isSdkInitialed instead.
        ConfigTestSupport.await(() -> OxAdSdkManager.getInstance().isSdkInitialed());
        assertEquals("aps-demo-app-id", OxApsManager.INSTANCE.getAppId());

        List<String> heard = new ArrayList<>();
        OxInterstitialAdManager ad = OxInterstitialAdManager.createAd(activity, "main_inter");
        ad.setAdListener(new InterstitialAdListener() {
            @Override public void onAdLoaded() { heard.add("loaded"); }
            @Override public void onAdLoadFailed(String adUnitName, String error) { heard.add("failed"); }
            @Override public void onAdDisplayed() { }
            @Override public void onAdDisplayFailed(String adUnitName, String error) { }
            @Override public void onAdClicked() { }
            @Override public void onAdClosed() { }
        });
        // Only loaded or failed append to heard, so the wait ends on the load's single outcome.
        ad.loadAd();
        ConfigTestSupport.await(() -> !heard.isEmpty());
        ad.destroyAd();

        assertEquals(List.of("loaded"), heard);
        // bidSlots holds the slot id the interstitial bid on during the load.
        assertTrue(OxApsManager.INSTANCE.bidSlots.contains("aps-slot-inter"));
    }
}
