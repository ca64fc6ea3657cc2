/*
 * Covers the path where UMP has a form for the user: showConsentDialog shows that form, the form's
 * dismissal reaches the callback, and consent becomes OBTAINED. A second, forced call from
 * settings shows the privacy options form and is reported the same way. Setting both regions to
 * true makes UMP's answer decide the path.
 */
package com.adsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adsdk.android.ads.gdpr.OxConsentManager;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Job: with a UMP form for the user, showConsentDialog shows the UMP form and reports its dismissal. */
@RunWith(RobolectricTestRunner.class)
public class ConsentUmpPathTest {

    @Before
    public void setUp() throws Exception {
        ConsentTestSupport.reset();
        ConsentTestSupport.setRegion(true, true);
    }

    @Test
    public void umpFormShowsAndReportsDismissal() {
        List<Boolean> results = new ArrayList<>();
        Activity activity = ConsentTestSupport.start(results);
        assertEquals(Collections.singletonList(true), results);

        List<String> dismissed = new ArrayList<>();
        assertTrue(OxConsentManager.getInstance().showConsentDialog(activity, false, () -> dismissed.add("form")));
        // The form's dismissal is delivered through the main looper, so it runs only after this
        // idle.
        ConsentTestSupport.idle(Duration.ofMillis(100));
        assertEquals(Collections.singletonList("form"), dismissed);
        // After the form, UMP reports consent as OBTAINED for this Activity.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED,
                UserMessagingPlatform.getConsentInformation(activity).getConsentStatus());

        // From settings: the privacy options form.
        assertTrue(OxConsentManager.getInstance().showConsentDialog(activity, true, () -> dismissed.add("options")));
        ConsentTestSupport.idle(Duration.ofMillis(100));
        // The list shows each form's dismissal, in the order the forms were shown.
        assertEquals(List.of("form", "options"), dismissed);
    }
}
