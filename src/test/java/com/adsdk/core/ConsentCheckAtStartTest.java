/*
 * Checks that the consent check at SDK start answers exactly once, both to the init listener and
 * to a listener added before the answer, and that the answer matches the region. One test runs
 * both regions in turn and starts the SDK afresh for each. UMP and the platform are given the same
 * region, so the expected answer is that flag.
 */
package com.adsdk.core;

import static org.junit.Assert.assertEquals;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.gdpr.OxConsentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job: the consent check at start answers the host once, from UMP and the platform's geography. */
@RunWith(RobolectricTestRunner.class)
public class ConsentCheckAtStartTest {

    @Test
    public void theGdprRegionIsSubjectToGdprAndAnotherIsNot() throws Exception {
        for (boolean gdpr : new boolean[] {true, false}) {
            // Needed for the second pass, since the first pass left the SDK and consent singletons
            // started.
            ConsentTestSupport.reset();
            ConsentTestSupport.setRegion(gdpr, gdpr);
            assertCheckResult(gdpr);
        }
    }

    /**
     * Registering the added listener before start makes sure it is told from the queue and not
     * called directly.
     */
    private void assertCheckResult(boolean expected) {
        List<Boolean> fromInit = new ArrayList<>();
        List<Boolean> fromAdded = new ArrayList<>();
        // Added before the result is known: queued, then told with the init listener.
        OxAdSdkManager.getInstance().addConsentResultListener(fromAdded::add);
        ConsentTestSupport.start(fromInit);
        // More time (retries, the platform's own init) must not answer a second time.
        ConsentTestSupport.idle(Duration.ofSeconds(10));

        // A single-element list proves exactly one answer, even after ten seconds of retries on
        // the looper.
        assertEquals(Collections.singletonList(expected), fromInit);
        assertEquals(Collections.singletonList(expected), fromAdded);
        assertEquals(expected, OxConsentManager.getInstance().isSubjectToGDPR());
    }
}
