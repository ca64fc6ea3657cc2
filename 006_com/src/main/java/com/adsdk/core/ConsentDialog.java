/*
 * Shows a consent prompt that cannot be cancelled and names the app. Accepting stores choice 1
 * through saveConsentChoice and tells ConsentManager the dialog closed, while the "more" button
 * swaps in a PrivacyInfoDialog. The stored key is the one ConsentManager watches, so the write
 * itself drives the ad SDK's consent update.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.prilaren.core.R;

public class ConsentDialog extends Dialog {

    /**
     * Stays -1 until the accept button sets it to 1.
     */
    public int consentChoice = -1;

    public ConsentDialog(@NonNull Context context) {
        super(context, R.style.MyDialogStyle);
        // 隐藏布局的标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AdEventUtil.trackAdEvent("show_sdk_consent_privacy", null);
        setContentView(R.layout.prilaren_consent_privacy_fragment);
        // Together these leave the buttons as the only way out; back presses and outside taps do
        // nothing.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // The bundled default name is used when AppUtils returns an empty or null name.
        String appName = context.getString(R.string.prilaren_consent_privacy_app_name_default);
        String appNameFromUtils = AppUtils.getAppName(context);
        if (!TextUtils.isEmpty(appNameFromUtils)) {
            appName = appNameFromUtils;
        }

        AppCompatTextView tvConsentPrivacyContent = findViewById(R.id.prilaren_consent_privacy_content);
        tvConsentPrivacyContent.setText(String.format(context.getString(R.string.prilaren_consent_privacy_content), appName));
        findViewById(R.id.prilaren_consent_privacy_accept).setOnClickListener(v -> {
            AdEventUtil.trackAdEvent("click_sdk_consent_save_accept", null);
            consentChoice = 1;
            // The choice is saved before onConsentDialogDismissed, so the stored value is already
            // in place when the caller's DismissListener runs.
            saveConsentChoice(consentChoice);
            ConsentManager.getInstance(context).onConsentDialogDismissed();
            dismiss();
        });

        // This path neither saves a choice nor calls onConsentDialogDismissed; the privacy dialog
        // takes over.
        findViewById(R.id.prilaren_consent_privacy_more).setOnClickListener(v -> {
            AdEventUtil.trackAdEvent("click_sdk_consent_more", null);

            android.app.Dialog dialog = new PrivacyInfoDialog(context);
            dialog.show();
            dismiss();
        });
    }

    /**
     * Tracks a yes event only for 1 and a no event for any other value, then writes the value
     * under the key ConsentManager listens to, if the manager has preferences.
     */
    public final void saveConsentChoice(int consentChoice) {
        if (consentChoice == 1) {
            AdEventUtil.trackAdEvent("consent_gdpr_yes", null);
        } else {
            AdEventUtil.trackAdEvent("consent_gdpr_no", null);
        }
        SharedPreferences preferences = ConsentManager.getInstance(getContext()).getPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (preferences.getInt("pref_custom_consent_string", -1) == -1 && consentChoice == -1) {
                editor.remove("pref_custom_consent_string").apply();
            }

            editor.putInt("pref_custom_consent_string", consentChoice).apply();
        }
    }
}
