/*
 * Drives the SDK's own consent dialogs, which appear when UMP reports no EEA user but the platform
 * reports GDPR, and checks what each button stores. The choice goes to gdpr_status in
 * prilaren_preferences and is mirrored in AppLovinPrivacySettings. The test runs the tip dialog,
 * the full dialog, its back and accept paths, then the forced full dialog with its privacy-policy
 * span, the partner links and save. Each dismiss callback adds a label, so the list shows which
 * dialog closed and in what order.
 */
package com.adsdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.adsdk.android.ads.gdpr.OxConsentManager;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.prilaren.core.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Job: the own consent dialogs (platform says GDPR, UMP has no form) store the user's choice in
 * prilaren_preferences/gdpr_status and hand it to AppLovin; the privacy-policy and partner links open.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentDialogChoiceTest {

    @Before
    public void setUp() throws Exception {
        ConsentTestSupport.reset();
        // UMP outside the EEA with platform GDPR is the case where UMP has no form and the own
        // dialogs are used.
        ConsentTestSupport.setRegion(false, true);
    }

    @Test
    public void choicesAreStoredAndHandedToThePlatform() {
        List<Boolean> results = new ArrayList<>();
        Activity activity = ConsentTestSupport.start(results);
        // The check answers true from the platform's geography alone.
        assertEquals(Collections.singletonList(true), results);

        // Not forced, nothing chosen yet: the tip dialog. "More" opens the full dialog; back there
        // stores the unchecked box (0) and returns to the tip dialog; "accept all" then stores 1.
        List<String> dismissed = new ArrayList<>();
        assertTrue(OxConsentManager.getInstance().showConsentDialog(activity, false, () -> dismissed.add("tip")));
        // getLatestDialog returns the most recently shown dialog, so after each click it shows
        // which dialog is now in front.
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip instanceof ConsentTipDialog);
        tip.findViewById(R.id.prilaren_consent_privacy_more).performClick();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full instanceof ConsentDialog);
        ((CheckBox) full.findViewById(R.id.prilaren_consent_cb)).setChecked(false);
        full.findViewById(R.id.prilaren_consent_back).performClick();
        // Back stores the unchecked box as 0 and also marks consent as set but not given on the
        // platform.
        assertEquals(0, gdprStatus(activity));
        assertTrue(AppLovinPrivacySettings.isUserConsentSet(activity));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        Dialog tipAgain = ShadowDialog.getLatestDialog();
        assertTrue(tipAgain instanceof ConsentTipDialog);
        // Going back from the full dialog to the tip dialog does not run the dismiss callback.
        assertTrue(dismissed.isEmpty());
        tipAgain.findViewById(R.id.prilaren_consent_privacy_accept).performClick();
        // Accepting finishes through the main looper, so it is idled before the stored value is
        // read.
        ConsentTestSupport.idle(java.time.Duration.ofMillis(100));
        assertEquals(1, gdprStatus(activity));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(Collections.singletonList("tip"), dismissed);

        // Forced (from settings): the full dialog at once, checked from the stored 1.
        assertTrue(OxConsentManager.getInstance().showConsentDialog(activity, true, () -> dismissed.add("full")));
        Dialog forced = ShadowDialog.getLatestDialog();
        assertTrue(forced instanceof ConsentDialog);
        CheckBox box = forced.findViewById(R.id.prilaren_consent_cb);
        assertTrue(box.isChecked());

        // The privacy-policy phrase in the note opens the link given at start.
        TextView note = forced.findViewById(R.id.prilaren_consent_note);
        // The note's text must be Spanned with exactly one ClickableSpan, the privacy-policy
        // phrase.
        ClickableSpan[] spans = ((Spanned) note.getText()).getSpans(0, note.getText().length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(note);
        // getNextStartedActivity takes the started intent off the queue, so the next read sees
        // only the partner link.
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals(ConsentTestSupport.PRIVACY_LINK, policy.getDataString());

        // A partner link opens; with no browser a toast says so.
        ListView links = forced.findViewById(R.id.prilaren_consent_demand_links);
        String firstLink = activity.getResources().getStringArray(R.array.prilaren_consent_demand_links)[0];
        // Clicks list position 0, which opens the first entry of the demand-links string array.
        links.performItemClick(null, 0, 0);
        assertEquals(firstLink, shadowOf(activity).getNextStartedActivity().getDataString());
        // With checking on, an intent that no activity resolves fails to start, and the dialog
        // shows the open-failed toast instead.
        shadowOf(activity.getApplication()).checkActivities(true);
        links.performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.prilaren_consent_consent_open_failed), ShadowToast.getTextOfLatestToast());

        box.setChecked(false);
        // Save stores the unchecked box as 0, clears the platform consent and runs the forced
        // dialog's dismiss callback.
        forced.findViewById(R.id.prilaren_consent_save).performClick();
        assertEquals(0, gdprStatus(activity));
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        assertEquals(List.of("tip", "full"), dismissed);
    }

    /**
     * Returns -1 when no choice has been stored yet.
     */
    private static int gdprStatus(Context context) {
        return context.getSharedPreferences("prilaren_preferences", Context.MODE_PRIVATE).getInt("gdpr_status", -1);
    }
}
