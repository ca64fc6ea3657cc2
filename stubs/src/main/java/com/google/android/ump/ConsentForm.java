// Stand-in for the Google User Messaging Platform (UMP) class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.ump;

/** Consent form types; the project only uses the dismissal listener. */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** @param formError null when the form was dismissed without error */
        void onConsentFormDismissed(FormError formError);
    }
}
