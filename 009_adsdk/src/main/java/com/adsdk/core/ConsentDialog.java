/*
 * Shows a consent dialog that cannot be cancelled. Its checkbox starts from a stored consent int,
 * and the Back and Save buttons write 1 (checked) or 0 (unchecked) back to the same preference.
 * The note text gets an underlined, tinted, clickable policy link when a policy URL exists. A list
 * of demand links opens each entry in a viewer app. Each user action logs an event. Closing defers
 * to ConsentManager3, except that Back shows a privacy dialog when that manager is not ready.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;

import com.prilaren.core.R;

public class ConsentDialog extends Dialog {
    public final CheckBox consentCheckBox;
    /**
     * Holds the stored value at start and the saved 1 or 0 afterwards; a missing key reads as 1.
     */
    public int consentState;

    public ConsentDialog(Context context) {
        super(context, R.style.MyDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.prilaren_consent_fragment);

        // Neither the back key nor an outside touch closes it, so the user has to press Back or
        // Save.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // 기존의 Consent 정보 읽어오기
        SharedPreferences sharedPreferences = ConsentManager3.getInstance(context).getPreferences();
        consentState = sharedPreferences.getInt("pref_custom_consent_string", 1);

        // The box starts checked for 1, a missing key or -1, and unchecked for any other value
        // such as 0.
        boolean enable = consentState == 1 || consentState == -1 ;

        consentCheckBox = findViewById(R.id.prilaren_consent_cb);
        consentCheckBox.setChecked(enable);

        TextView noteTv = findViewById(R.id.prilaren_consent_note);
        noteTv.setText(buildNoteText(context));
        noteTv.setMovementMethod(LinkMovementMethod.getInstance());

        // demand 팀에 대한 링크
        ListView demandLinksLv = findViewById(R.id.prilaren_consent_demand_links);
        ConsentLinkAdapter adapter = new ConsentLinkAdapter(context, R.layout.prilaren_consent_links_item
                , context.getResources().getStringArray(R.array.prilaren_consent_demand_links));
        demandLinksLv.setAdapter(adapter);
        // Logged once for each construction of the dialog.
        AdEventLogger.logEventIfAllowed("show_sdk_consent_option", null);

        // demand 팀에 대한 링크 선택 리스너
        demandLinksLv.setOnItemClickListener((parent, view, position, id) -> {
            // Each list item is the URL string itself.
            String address = (String) adapter.getItem(position);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(address));

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, context.getString(R.string.prilaren_consent_consent_open_failed), Toast.LENGTH_LONG).show();
            }
        });

        // Back 버튼에 대한 리스너
        findViewById(R.id.prilaren_consent_back).setOnClickListener(v -> {
            AdEventLogger.logEventIfAllowed("click_sdk_consent_back_key", null);
            // Back also saves the current checkbox state as 1 or 0. If ConsentManager3 is not
            // ready, the privacy dialog is shown next.
            consentState = consentCheckBox.isChecked() ? 1 : 0;
            saveConsent(consentState);

            if (ConsentManager3.getInstance(context).isReady()) {
                ConsentManager3.getInstance(context).dismissDialog();
            } else {
                new ConsentPrivacyDialog(context).show();
            }
            // Runs after either branch, so the dialog closes whether the manager dismisses or the
            // privacy dialog opens.
            dismiss();
        });

        // Save 버튼에 대한 리스너
        findViewById(R.id.prilaren_consent_save).setOnClickListener(v -> {
            String eventName = consentCheckBox.isChecked() ? "click_sdk_consent_save_accept" : "click_sdk_consent_save_reject";
            AdEventLogger.logEventIfAllowed(eventName, null);
            consentState = consentCheckBox.isChecked() ? 1 : 0;
            saveConsent(consentState);

            // Unlike Back, Save always asks the manager to dismiss.
            ConsentManager3.getInstance(context).dismissDialog();
            dismiss();
        });
    }

    /**
     * Looks for the policy phrase inside the note; when it is absent (indexOf gives -1) no spans
     * are added. For a phrase of length 6 at index 10, the spans cover 10 to 16, end exclusive.
     */
    public final SpannableString buildNoteText(final Context context) {
        // 정책 문구를 밑줄로 만들고, 해당 텍스트에 클릭 리스너 추가
        String noteStr = context.getString(R.string.prilaren_consent_consent_note);
        // Used as the policy URL; when empty the note stays plain.
        final String policyUrl = ConsentManager3.getConsentKey();

        // 정책 URL 값이 없을 때는 추가하지 않음
        if (TextUtils.isEmpty(policyUrl)) {
            return new SpannableString(noteStr);
        }
        SpannableString note = new SpannableString(noteStr);
        String deeplinkStr = context.getString(R.string.prilaren_consent_consent_policy);
        int start = noteStr.indexOf(deeplinkStr);
        int end = start + deeplinkStr.length();

        if (start != -1) {
            note.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            note.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(policyUrl);
                    // NEW_TASK lets startActivity work when context is not an activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(uri);
                    context.startActivity(intent);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            note.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.prilaren_consent_link_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return note;
    }

    /**
     * Logs the yes event only for 1 and the no event for any other value. When preferences exist,
     * the last apply always stores value under the key.
     */
    public final void saveConsent(int value) {
        // GDPR Yes/No 로그
        if (value == 1) {
            AdEventLogger.logEventIfAllowed("consent_gdpr_yes", null);
        } else {
            AdEventLogger.logEventIfAllowed("consent_gdpr_no", null);
        }

        SharedPreferences sharedPreferences = ConsentManager3.getInstance(getContext()).getPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A missing key reads as -1 here, unlike the default of 1 used in the constructor.
            int valueTmp = sharedPreferences.getInt("pref_custom_consent_string", -1);

            if (valueTmp == -1 && value == -1) {
                editor.remove("pref_custom_consent_string").apply();
            }
            editor.putInt("pref_custom_consent_string", value).apply();
        }
    }

    /**
     * Each item is cast to CharSequence, and each row view must be an AppCompatTextView for the
     * cast in getView.
     */
    public static class ConsentLinkAdapter extends ArrayAdapter {
        public ConsentLinkAdapter(Context context, int textViewResourceId, Object[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            AppCompatTextView linkTv = (AppCompatTextView)view;
            SpannableString link = new SpannableString((CharSequence)getItem(position));
            // The underline covers the whole item text.
            link.setSpan(new UnderlineSpan(), 0, link.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            linkTv.setText(link);

            return view;
        }
    }
}
