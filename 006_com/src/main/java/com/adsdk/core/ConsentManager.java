/*
 * Keeps one consent state per process. The show methods remember the caller's DismissListener,
 * show a dialog, mark it showing and start listening to "prilaren_preferences". When a dialog
 * writes the consent key, onSharedPreferenceChanged forwards 0 or 1 to
 * OxAdSdkManager.setHasUserConsent and stops listening. onConsentDialogDismissed clears
 * dialogShowing and runs the stored DismissListener.
 */
package com.adsdk.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide consent state kept in "prilaren_preferences". It listens for preference changes only
 * from when a dialog is shown until the consent key next changes.
 */
public class ConsentManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * volatile, so that the double-checked locking in getInstance hands other threads a fully
     * built instance.
     */
    public static volatile ConsentManager instance;
    public final Context context;

    public final SharedPreferences preferences;

    public final Set listeners = new HashSet<>();

    // Consent弹框dismiss回调监听接口
    public DismissListener dismissListener;

    public boolean consentEnabled = false;
    /**
     * Set by both show methods and cleared by onConsentDialogDismissed.
     */
    public boolean dialogShowing = false;

    public ConsentManager(Context context) {
        // Keeps the application context, so the singleton does not hold on to the Activity passed
        // to the show methods.
        this.context = context.getApplicationContext();
        this.preferences = context.getApplicationContext().getSharedPreferences("prilaren_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; contexts from later calls are ignored.
     */
    public static ConsentManager getInstance(Context context) {
        if (instance == null) {
            synchronized (ConsentManager.class) {
                if (instance == null) {
                    instance = new ConsentManager(context);
                }
            }
        }
        return instance;
    }

    public static String getSdkVersion() {
        return SdkContext.versionInfo.getVersion();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Other keys are ignored. A stored 0 or 1 updates the ad SDK, while -1 or any other value
        // changes no consent.
        if ("pref_custom_consent_string".equals(key)) {
            int choice = preferences.getInt("pref_custom_consent_string", -1);
            // SharedPreferences 修改 0=NO  1=Yes
            if (choice == 0) {
                applyConsentDenied();
            } else if (choice == 1) {
                applyConsentGranted();
            }
            synchronized (this) {
                for (Object l : listeners) {
                    ConsentListenerUtil.check(l);
                    switch (choice) {
                        case -1:
                            throw null;
                        case 0:
                            throw null;
                        case 1:
                            throw null;
                    }
                }
            }

            // Unregistering after the first consent write means later writes go unwatched until
            // another dialog is shown.
            unregisterListener();
        }
    }

    public void onConsentDialogDismissed() {
        dialogShowing = false;
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public boolean getDialogShowing() {
        return dialogShowing;
    }

    public void setConsentEnabled(boolean enabled) {
        this.consentEnabled = enabled;
    }

    public boolean getConsentEnabled() {
        return consentEnabled;
    }

    /**
     * Replaces any earlier DismissListener, then starts watching the preferences after the dialog
     * is visible.
     */
    public void showPrivacyInfoDialog(Activity activity, DismissListener dismissListener) {
        this.dismissListener = dismissListener;

        android.app.Dialog dialog = new PrivacyInfoDialog(activity);
        dialog.show();
        dialogShowing = true;
        registerListener();
    }

    /**
     * Same sequence as showPrivacyInfoDialog, but with the consent prompt, whose accept button
     * calls onConsentDialogDismissed.
     */
    public void showConsentDialog(Activity activity, DismissListener dismissListener) {
        this.dismissListener = dismissListener;

        Dialog dialog = new ConsentDialog(activity);
        dialog.show();
        dialogShowing = true;
        registerListener();
    }

    /**
     * True while the key is absent or -1, meaning no choice has been stored yet; after an accept,
     * the stored 1 makes it false.
     */
    public boolean hasPendingConsent() {
        if (preferences != null) {
            int customSetting = preferences.getInt("pref_custom_consent_string", -1);
            // 判断是否是未被选择的第一次Consent
            return customSetting == -1;
        }
        return false;
    }

    /**
     * 获取SharedPreferences
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    public final void registerListener() {
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public final void unregisterListener() {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public final void applyConsentGranted() {
        OxAdSdkManager.getInstance().setHasUserConsent(true, context);
    }

    public final void applyConsentDenied() {
        OxAdSdkManager.getInstance().setHasUserConsent(false, context);
    }

    public interface DismissListener {
        void onDismiss();
    }
}
