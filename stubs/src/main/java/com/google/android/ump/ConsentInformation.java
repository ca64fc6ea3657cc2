// Stand-in for the Google User Messaging Platform (UMP) class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.ump;

import android.app.Activity;

/** The user's consent state, as stored on the device. */
public interface ConsentInformation {

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

    /** One of the {@link ConsentStatus} values. */
    int getConsentStatus();

    /**
     * The real interface also has canRequestAds and reset, which this stub lacks.
     */
    boolean isConsentFormAvailable();

    final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {
        }
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}
