/*
 * Singleton that shows the consent dialogs and turns stored GDPR choices into SDK consent. Both
 * show methods keep the caller's callback, show a dialog, set dialogShowing and register this
 * object on the GdprPreferences store. A later change to the gdpr_status key maps 1 to granted and
 * 0 to revoked consent on OxAdSdk, and other values change nothing. onDialogClosed, called by the
 * accept button, clears dialogShowing and runs the kept callback.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdk;

import java.util.HashSet;
import java.util.Set;

public class OxAdDialogManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static volatile OxAdDialogManager instance = null;
    /**
     * Changed only through setConsentGiven; preference changes do not update it.
     */
    public boolean consentGiven = false;
    public boolean dialogShowing = false;
    public final Set<Object> listeners = new HashSet<>();
    /**
     * Only the callback from the latest show call is kept; an earlier one is replaced and never
     * run.
     */
    public ConsentCallback callback;

    public interface ConsentCallback {
        void onComplete();
    }

    public static String getPolicyVersion() {
        return ConsentManager.INSTANCE.getClientKey();
    }

    public static OxAdDialogManager getInstance() {
        if (instance == null) {
            synchronized (OxAdDialogManager.class) {
                if (instance == null) {
                    instance = new OxAdDialogManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("gdpr_status".equals(key)) {
            int status = GdprPreferences.INSTANCE.getGdprStatus();
            // The status is read back from GdprPreferences rather than from the SharedPreferences
            // argument; -1 or any other value leaves the SDK consent flag as it was.
            switch (status) {
                case 1:
                    grantConsent();
                    break;
                case 0:
                    revokeConsent();
                    break;
                default:
                    break;
            }
            synchronized (this) {
                for (Object listener : listeners) {
                    NullAssert.assertNull(listener);
                    switch (status) {
                        case 1:
                            throw null;
                        case 0:
                            throw null;
                        case -1:
                            throw null;
                    }
                }
            }

            reattachListener();
        }
    }

    public void onDialogClosed() {
        dialogShowing = false;
        if (callback != null) {
            callback.onComplete();
        }
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public void setDialogShowing(boolean dialogShowing) {
        this.dialogShowing = dialogShowing;
    }

    public void setConsentGiven(boolean consentGiven) {
        this.consentGiven = consentGiven;
    }

    public boolean isConsentGiven() {
        return consentGiven;
    }

    public void showConsentDetails(Activity activity, ConsentCallback callback) {
        this.callback = callback;
        new ConsentDialog(activity).show();
        dialogShowing = true;
        attachListener();
    }

    public void showConsentDialog(Activity activity, ConsentCallback callback) {
        this.callback = callback;
        new ConsentPrivacyDialog(activity).show();
        dialogShowing = true;
        attachListener();
    }

    /**
     * -1 is the status for no recorded choice, the same value ConsentPrivacyDialog treats as
     * unset.
     */
    public boolean isConsentUnset() {
        return GdprPreferences.INSTANCE.getGdprStatus() == -1;
    }

    public final void attachListener() {
        GdprPreferences.INSTANCE.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public final void reattachListener() {
        GdprPreferences.INSTANCE.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    public final void grantConsent() {
        OxAdSdk.setHasUserConsent(true);
    }

    public final void revokeConsent() {
        OxAdSdk.setHasUserConsent(false);
    }
}
