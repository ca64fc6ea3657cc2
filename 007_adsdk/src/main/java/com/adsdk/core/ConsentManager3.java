/*
 * A process-wide singleton that stores the caller's callback when it shows ConsentDialog or
 * PrivacyDialog, marks a dialog as showing, and registers itself as a listener on the
 * GdprPreferences store. When the gdpr_status key changes, a stored 1 or 0 is passed to OxAdSdk as
 * user consent, and the listener registration is then renewed. onDialogClosed clears the showing
 * flag and notifies the stored callback. consentGranted is a plain flag that is set from outside
 * and read by ConsentDialog.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdk;

import java.util.HashSet;
import java.util.Set;

public class ConsentManager3 implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * volatile works with the double-checked lock in getInstance so that other threads see a fully
   * built instance.
   */
  public volatile static ConsentManager3 instance;
  public final Set listeners = new HashSet();
  public ConsentCallback callback;
  public boolean consentGranted = false;
  public boolean dialogShowing = false;

  /**
   * The policy link in ConsentDialog comes from SdkConfig's placement value; an empty value leaves
   * the note without a link.
   */
  public static String getPolicyUrl() {
    return SdkConfig.instance.getPlacement();
  }


  public static ConsentManager3 getInstance() {
    if (instance == null) {
      synchronized (ConsentManager3.class) {
        if (instance == null) {
          instance = new ConsentManager3();
        }
      }
    }
    return instance;
  }

  public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
    // Changes to other keys are ignored. A status of -1 leaves the SDK consent flag unchanged.
    if ("gdpr_status".equals(key)) {
      int status = GdprPreferences.instance.getGdprStatus();
      if (status == 1) {
        grantConsent();
      } else if (status == 0) {
        revokeConsent();
      }
      synchronized (this) {
        for (Object listener : listeners) {
          NullGuard.requireNull(listener);
          switch (status) {
            case -1:
              throw null;
            case 0:
              throw null;
            case 1:
              throw null;
            default:
              break;
          }
        }
      }

      reregisterPrefListener();
    }
  }

  public void onDialogClosed() {
    dialogShowing = false;
    // A null callback is allowed; the showing flag is still cleared.
    if (callback != null) {
      callback.onConsentDone();
    }
  }

  public boolean isDialogShowing() {
    return dialogShowing;
  }

  public void setConsentGranted(boolean granted) {
    this.consentGranted = granted;
  }

  public boolean isConsentGranted() {
    return consentGranted;
  }

  /**
   * The callback is replaced on every show, so onDialogClosed notifies only the most recent
   * caller.
   */
  public void showConsentDialog(Activity context, ConsentCallback cb) {
    this.callback = cb;
    new ConsentDialog(context).show();
    dialogShowing = true;
    registerPrefListener();
  }

  public void showPrivacyDialog(Activity activity, ConsentCallback cb) {
    this.callback = cb;
    new PrivacyDialog(activity).show();
    dialogShowing = true;
    registerPrefListener();
  }

  public boolean isGdprUndecided() {
    return GdprPreferences.instance.getGdprStatus() == -1;
  }

  public interface ConsentCallback {

    void onConsentDone();
  }

  public final void registerPrefListener() {
    GdprPreferences.instance.getPrefs()
        .registerOnSharedPreferenceChangeListener(this);
  }

  public final void reregisterPrefListener() {
    GdprPreferences.instance.getPrefs()
        .registerOnSharedPreferenceChangeListener(this);
  }

  public final void grantConsent() {
    OxAdSdk.setHasUserConsent(true);
  }

  public final void revokeConsent() {
    OxAdSdk.setHasUserConsent(false);
  }

}
