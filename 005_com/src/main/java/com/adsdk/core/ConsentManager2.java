/*
 * Contract for consent handling: choose the mediation, read or set whether consent is given, run a
 * consent request reported through a listener, and show a consent dialog that returns a boolean.
 */
package com.adsdk.core;

import android.app.Activity;

import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.gdpr.ConsentCheckResultListener;
import com.adsdk.android.ads.gdpr.ConsentDialogDismissCallback;

public interface ConsentManager2 {

    void setMediation(Mediation mediation);

    boolean hasConsent();

    void setConsentGiven(boolean given);

    void requestConsent(Activity activity, ConsentCheckResultListener listener);

    boolean showConsentDialog(Activity activity, boolean forceDialog, ConsentDialogDismissCallback dismissCallback);

}
