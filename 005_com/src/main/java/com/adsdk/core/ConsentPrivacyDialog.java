/*
 * Shows the short consent notice with the app name filled in and two ways out. Accept stores
 * consent 1 and closes the flow through OxAdDialogManager; more swaps to the detailed
 * ConsentDialog.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.union.core.R;

public class ConsentPrivacyDialog extends Dialog {

    public ConsentPrivacyDialog(@NonNull Context context) {
        super(context, R.style.MyDialogStyle);
        this.requestWindowFeature(1);
        AdEventTracker.logFilteredEvent("show_sdk_consent_privacy", null);
        setContentView(R.layout.prilaren_consent_privacy_fragment);
        setCanceledOnTouchOutside(false);
        // Neither outside touches nor the back key dismiss it, so the user has to press one of the
        // two buttons.
        setCancelable(false);
        String appName = context.getString(R.string.prilaren_consent_privacy_app_name_default);
        String name = SdkUtils.getAppName(context);
        if (!TextUtils.isEmpty(name)) {
            appName = name;
        }
        AppCompatTextView contentTv = findViewById(R.id.prilaren_consent_privacy_content);
        contentTv.setText(String.format(context.getString(R.string.prilaren_consent_privacy_content), appName));
        findViewById(R.id.prilaren_consent_privacy_accept).setOnClickListener(v -> {
            AdEventTracker.logFilteredEvent("click_sdk_consent_save_accept", null);
            selectedChoice = 1;
            applyConsent(1);
            OxAdDialogManager.getInstance().onDialogClosed();
            dismiss();
        });

        findViewById(R.id.prilaren_consent_privacy_more).setOnClickListener(v -> {
            AdEventTracker.logFilteredEvent("click_sdk_consent_more", null);
            new ConsentDialog(getContext()).show();
            // Switches to the detailed dialog without calling onDialogClosed, so the manager still
            // counts a dialog as showing.
            dismiss();
        });
    }

    /**
     * Any value other than 1 is logged as a refusal, -1 included. When nothing is stored yet (-1)
     * and -1 is applied, the key is removed first. The final write goes to the gdpr_status key
     * that OxAdDialogManager's preference listener watches.
     */
    public final void applyConsent(int consent) {
        if (consent == 1) {
            AdEventTracker.logFilteredEvent("consent_gdpr_yes", null);
        } else {
            AdEventTracker.logFilteredEvent("consent_gdpr_no", null);
        }
        if (GdprPreferences.INSTANCE.getGdprStatus() == -1 && consent == -1) {
            GdprPreferences.INSTANCE.getPreferences().edit().remove("gdpr_status").apply();
        }
        // 将选择的结果保存
        GdprPreferences.INSTANCE.setGdprStatus(consent);
    }

    public int selectedChoice = -1;
}
