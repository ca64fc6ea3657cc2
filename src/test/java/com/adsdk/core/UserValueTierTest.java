/*
 * Checks that UserValueTracker drops an id from main_inter's waterfall once the user's value
 * leaves the id's threshold range, while an id without thresholds keeps serving. The SDK is
 * started after a reset so the tracker reads the shipped thresholds.
 */
package com.adsdk.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** User-value tiers: an id with thresholds serves only users whose value lies in its range. */
@RunWith(RobolectricTestRunner.class)
public class UserValueTierTest {

    @After
    public void tearDown() {
        OxAdConfigManager.release();
    }

    @Test
    public void anIdLeavesTheWaterfallOnceTheUserValueReachesItsHighThreshold() {
        ConfigTestSupport.reset();
        ConfigTestSupport.startSdk();
        UserValueTracker tracker = UserValueTracker.getInstance();

        // admob_inter_1 serves values in [0, 2); an id without thresholds always serves.
        assertTrue(tracker.isHitUserValueSegment("main_inter", "admob_inter_1"));
        // A 3.0 eCPM on main_inter moves the value out of [0, 2), since 3 is at least the upper
        // bound 2.
        tracker.handleEcpm(3.0, "main_inter");
        assertFalse(tracker.isHitUserValueSegment("main_inter", "admob_inter_1"));
        assertTrue(tracker.isHitUserValueSegment("main_inter", "max_inter_1"));
    }
}
