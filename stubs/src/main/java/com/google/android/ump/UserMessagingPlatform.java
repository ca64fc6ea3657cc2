// Stand-in for the Google User Messaging Platform (UMP) class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Entry point of the consent stand-in. The consent state is kept in the app's SharedPreferences.
 * An update request answers from {@link #userInEea} (the geography input a test sets): in the EEA
 * consent is REQUIRED (or stays OBTAINED) and a form is available; elsewhere NOT_REQUIRED and no
 * form. Showing a form marks consent OBTAINED and reports dismissal without error. All answers are
 * posted on the main looper.
 */
public final class UserMessagingPlatform {
    /** Test input: whether the user is treated as being in the EEA. */
    public static volatile boolean userInEea;
    /** Test switch: when set, requestConsentInfoUpdate fails with this error. */
    public static volatile FormError requestErrorToReport;
    /** Test switch: when set, showing a form is dismissed with this error and consent is unchanged. */
    public static volatile FormError formErrorToReport;

    static final String PREFS = "com.google.android.ump.standin";
    private static final String KEY_STATUS = "consent_status";
    private static final String KEY_FORM_AVAILABLE = "form_available";
    private static final String KEY_UNDER_AGE = "under_age";

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new StoredConsentInformation(context.getApplicationContext());
    }

    /** Shows the consent form only when consent is REQUIRED; always reports dismissal. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        SharedPreferences prefs = prefs(activity);
        boolean required = prefs.getInt(KEY_STATUS, ConsentInformation.ConsentStatus.UNKNOWN)
                == ConsentInformation.ConsentStatus.REQUIRED;
        showForm(activity, required, listener);
    }

    /** Shows the privacy options form when a form is available; otherwise reports an error. */
    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        if (!prefs(activity).getBoolean(KEY_FORM_AVAILABLE, false)) {
            post(() -> listener.onConsentFormDismissed(new FormError(3, "Privacy options form is not available.")));
            return;
        }
        showForm(activity, true, listener);
    }

    private static void showForm(Activity activity, boolean show,
            ConsentForm.OnConsentFormDismissedListener listener) {
        SharedPreferences prefs = prefs(activity);
        post(() -> {
            FormError error = show ? formErrorToReport : null;
            // No form is drawn. A show that gets no error stores OBTAINED at once, where the real
            // form waits for the user's choice.
            if (show && error == null) {
                prefs.edit().putInt(KEY_STATUS, ConsentInformation.ConsentStatus.OBTAINED).apply();
            }
            if (listener != null) {
                listener.onConsentFormDismissed(error);
            }
        });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class StoredConsentInformation implements ConsentInformation {
        private final SharedPreferences prefs;

        StoredConsentInformation(Context appContext) {
            prefs = prefs(appContext);
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
            post(() -> {
                FormError error = requestErrorToReport;
                if (error != null) {
                    if (onFailure != null) {
                        onFailure.onConsentInfoUpdateFailure(error);
                    }
                    return;
                }
                int status;
                if (userInEea) {
                    // Geography is read from userInEea instead of being looked up on a server as
                    // real UMP does.
                    status = getConsentStatus() == ConsentStatus.OBTAINED ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
                } else {
                    status = ConsentStatus.NOT_REQUIRED;
                }
                prefs.edit()
                        .putInt(KEY_STATUS, status)
                        .putBoolean(KEY_FORM_AVAILABLE, userInEea)
                        .putBoolean(KEY_UNDER_AGE, params != null && params.isTagForUnderAgeOfConsent())
                        .apply();
                if (onSuccess != null) {
                    onSuccess.onConsentInfoUpdateSuccess();
                }
            });
        }

        @Override
        public int getConsentStatus() {
            return prefs.getInt(KEY_STATUS, ConsentStatus.UNKNOWN);
        }

        @Override
        public boolean isConsentFormAvailable() {
            return prefs.getBoolean(KEY_FORM_AVAILABLE, false);
        }
    }
}
