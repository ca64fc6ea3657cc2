/*
 * Keeps the user's consent status in shared preferences and mirrors it into the SDK. While the
 * controller is registered as a preference listener, a change of the status key to 0 or 1 calls
 * OxAdSdkManager.setHasUserConsent with false or true. show and showFallback store a dismiss
 * callback, open a dialog and register for changes. dismissDialog, which ConsentTipDialog calls on
 * accept, clears the showing flag and runs the callback. The instance is built on the application
 * context, and construction migrates the legacy key before any status read.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton for GDPR consent, stored in "prilaren_preferences" under "gdpr_status": -1 is undecided,
 * 0 is denied and 1 is accepted. It listens to its own preferences from the time a dialog
 * registers it until the flow ends without acceptance.
 */
public class ConsentDialogController implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Volatile lets getInstance's unlocked first check see a fully constructed controller.
     */
    public static volatile ConsentDialogController INSTANCE;

    public final Context appContext;
    public final SharedPreferences prefs;
    public final Set listeners = new HashSet();
    /**
     * Each show or showFallback call overwrites this, so only the callback from the latest call
     * runs on dismiss.
     */
    public DismissCallback dismissCallback;
    /**
     * Set through prepare and read by the dialogs to tag their logged events.
     */
    public boolean gdprFlag = false;
    public boolean dialogShowing = false;

    public interface DismissCallback {
        void onDismiss();
    }

    public static String getPrivacyUrl() {
       return GdprConsentManager.INSTANCE.getSdkKey();
    }

    public ConsentDialogController(Context context) {
        // Holding the application context rather than the passed activity keeps this process-wide
        // singleton from retaining an activity.
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(
                "prilaren_preferences", Context.MODE_PRIVATE);
        // Runs before any getStatus call, so the first read already sees a migrated legacy value.
        migrateLegacyStatus();
    }

    public static ConsentDialogController getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ConsentDialogController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConsentDialogController(context);
                }
            }
        }
        return INSTANCE;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The constant-first equals means a null key is ignored instead of throwing.
        if (!"gdpr_status".equals(key)) return;

        // Re-read from preferences rather than taken from the change event, so the current stored
        // value decides.
        int status = getStatus();

        // Auto grant/deny consent based on status change
        switch (status) {
            // Only 0 and 1 change SDK consent; -1 or any other value leaves it as it was.
            case 0: denyConsent();  break;
            case 1: grantConsent(); break;
        }

        synchronized(this) {
            for (Object listener : listeners) {
                CastAssertions.requireNull(listener);
                switch (status) {
                    case 0: throw null;
                    case 1: throw null;
                    case -1: throw null;
                }
            }
        }
    }

    public void dismissDialog() {
        dialogShowing = false;
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    public boolean isShowing() {
        return dialogShowing;
    }

    public void prepare(boolean flag) {
        this.gdprFlag = flag;
    }

    public boolean isGdprFlag() {
        return gdprFlag;
    }

    public void show(Activity activity, DismissCallback cb) {
        dismissCallback = cb;
        new ConsentDialog(activity).show();
        // The flag and listener are set only after the dialog's show call returns, so an exception
        // while building the dialog leaves the controller marked as not showing.
        dialogShowing = true;
        registerListener();
    }

    public void showFallback(Activity activity, DismissCallback cb) {
        dismissCallback = cb;
        new ConsentTipDialog(activity).show();
        dialogShowing = true;
        registerListener();
    }

    public boolean isDenied() {
        return getStatus() == 0;
    }

    public boolean isAccepted() {
        return getStatus() == 1;
    }

    public boolean hasPending() {
        return getStatus() == -1;
    }

    public int getStatus() {
        // An absent key reads as -1, undecided.
        return prefs.getInt("gdpr_status", -1);
    }

    public void setStatus(int status) {
        if (getStatus() == -1 && status == -1) {
            prefs.edit().remove("gdpr_status").apply();
        }
        prefs.edit().putInt("gdpr_status", status).apply();
    }

    public final void registerListener() {
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public final void unregisterListener() {
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * Migrate từ format cũ: pref_custom_consent_string
     * -> format mới: gdpr_status
     */
    public final void migrateLegacyStatus() {
        // An existing new-format value always wins, so the legacy value is copied at most once, on
        // the first construction that finds no new key.
        if (prefs.contains("gdpr_status")) return;

        if (prefs.contains("pref_custom_consent_string")) {
            int legacy = prefs.getInt("pref_custom_consent_string", -1);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so getStatus sees the migrated value immediately.
            prefs.edit().putInt("gdpr_status", legacy).apply();
        }
    }

    // Grant consent when the user accepts GDPR privacy
    public final void grantConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(true, appContext);
    }

    // Deny consent when the user declines GDPR privacy
    public final void denyConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(false, appContext);
    }

}
