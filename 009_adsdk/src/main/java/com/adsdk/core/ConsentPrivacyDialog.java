/*
 * Non-cancelable consent dialog that shows a privacy text filled with the app's name and offers
 * accept and more-options buttons. Accept records 1 under "pref_custom_consent_string" in
 * ConsentManager3's preferences, which the manager's listener turns into granted consent. It then
 * closes through the manager so the manager's callback runs. The more button opens ConsentDialog
 * instead and closes this dialog without notifying the manager.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.adsdk.android.ads.util.AppUtils;
import com.prilaren.core.R;

public class ConsentPrivacyDialog extends Dialog {


    public int selectedChoice = -1;

    public ConsentPrivacyDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        AdEvents.dispatchEvent("show_sdk_consent_privacy", null);
        this.setContentView(R.layout.prilaren_consent_privacy_fragment);
        this.setCanceledOnTouchOutside(false);
        // With touch-outside and cancel both disabled, the dialog closes only through its two
        // buttons.
        this.setCancelable(false);

        String appName = context.getString(R.string.prilaren_consent_privacy_app_name_default);
        String tempAppName = AppUtils.getAppName(context);
        // Falls back to the default name resource when AppUtils gives null or an empty name.
        if (!TextUtils.isEmpty(tempAppName)) {
            appName = tempAppName;
        }
        String consentPrivacyContent = context.getString(R.string.prilaren_consent_privacy_content);
        AppCompatTextView tvContent = (AppCompatTextView) findViewById(R.id.prilaren_consent_privacy_content);
        // The content resource is a format string that takes the app name as its argument.
        tvContent.setText(String.format(consentPrivacyContent,appName));

        findViewById(R.id.prilaren_consent_privacy_accept).setOnClickListener((v) -> {
            AdEvents.dispatchEvent("click_sdk_consent_save_accept", null);
            selectedChoice=1;
            // The stored 1 fires the manager's preference listener, when registered, which grants
            // consent.
            saveConsentChoice(1);

            // Goes through the manager first so dialogShowing is cleared and the stored callback
            // runs, then the dialog itself closes.
            ConsentManager3.getInstance(context).dismissDialog();
            dismiss();

        });

        findViewById(R.id.prilaren_consent_privacy_more).setOnClickListener((v) -> {
            AdEvents.dispatchEvent("click_sdk_consent_more", null);
            // Closes itself without calling dismissDialog, so the manager's dialogShowing flag
            // stays true at this point.
            ConsentDialog dialog = new ConsentDialog(context);
            dialog.show();
            dismiss();
        });
    }

    public final void saveConsentChoice(int consentValue) {
        // Only 1 counts as yes; any other value dispatches "consent_gdpr_no".
        if (consentValue == 1) {
            AdEvents.dispatchEvent("consent_gdpr_yes", null);
        } else {
            AdEvents.dispatchEvent("consent_gdpr_no", null);
        }

        SharedPreferences preferences = ConsentManager3.getInstance(getContext()).getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (preferences.getInt("pref_custom_consent_string", -1) == -1) {
                if (consentValue == -1) {
                    editor.remove("pref_custom_consent_string").apply();
                }
            }

            // Written with apply, under the key the manager's listener watches.
            editor.putInt("pref_custom_consent_string", consentValue).apply();
        }
    }

}
