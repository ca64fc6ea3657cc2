/*
 * Shows a non-cancelable short privacy notice that names the app. Its accept button stores status
 * 1 through ConsentDialogController and ends the flow, and its other button opens the full
 * ConsentDialog instead. The display and each button tap are logged with the controller's GDPR
 * flag, which is read once when the dialog is built.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.adsdk.android.ads.util.AppUtils;
import com.prilaren.core.R;

public class ConsentTipDialog extends Dialog {

    /**
     * Becomes 1 on accept and otherwise stays -1.
     */
    public int selectedStatus = -1;

    public ConsentTipDialog(Context context) {
        // A show source of 0 is logged when none is given.
        this(context, 0);
    }

    public ConsentTipDialog(Context context, int showSource) {
        super(context, R.style.MyDialogStyle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean isGdpr = ConsentDialogController.getInstance(context).isGdprFlag();
        GdprEventLogger.logCmpShowPrivacy(context, isGdpr, showSource);
        setContentView(R.layout.prilaren_consent_privacy_fragment);
        // With both settings off, the notice can only be left through one of its two buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        String appName = context.getString(R.string.prilaren_consent_privacy_app_name_default);
        String detectedAppName = AppUtils.getAppName(context);
        // The default name from resources is kept when detection returns null or an empty string.
        if (!TextUtils.isEmpty(detectedAppName)) {
            appName = detectedAppName;
        }

        String contentTemplate = context.getString(R.string.prilaren_consent_privacy_content);
        String resolvedContent = String.format(contentTemplate, appName);

        AppCompatTextView contentView = findViewById(R.id.prilaren_consent_privacy_content);
        contentView.setText(resolvedContent);

        findViewById(R.id.prilaren_consent_privacy_accept).setOnClickListener(v -> {
            GdprEventLogger.logCmpPrivacyAccept(context, isGdpr);
            selectedStatus = 1;
            // The status is saved before dismissDialog, so the dismiss callback already sees the
            // accepted status.
            saveConsentStatus(1);
            ConsentDialogController.getInstance(context).dismissDialog();
            dismiss();
        });
        findViewById(R.id.prilaren_consent_privacy_more).setOnClickListener(v -> {
            GdprEventLogger.logCmpPrivacyMore(context, isGdpr);
            // This path does not call dismissDialog, so the controller still reports a dialog
            // showing and the callback does not run here.
            new ConsentDialog(context).show();
            dismiss();
        });
    }

    public final void saveConsentStatus(int status) {
        ConsentDialogController.getInstance(getContext()).setStatus(status);
    }
}
