/*
 * Shows a modal consent screen with a checkbox that reflects the stored GDPR status, a
 * privacy-policy link inside the note text and a list of demand-partner links. Each of the two
 * buttons logs a tracking event and turns the checkbox into 1 (checked) or 0 (unchecked). It then
 * stores that value through saveConsent, which logs its own yes/no event before writing the
 * status. Finally it hands control to another consent dialog and dismisses this one. buildNoteText
 * runs once, during construction.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

import com.union.core.R;

public class ConsentDialog extends Dialog {

    public final CheckBox consentCheckBox;
    public int consentState;

    public ConsentDialog(final Context context) {
        super(context, R.style.MyDialogStyle);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.prilaren_consent_fragment);

        // Neither touching outside the dialog nor pressing the back key closes it, so the user can
        // only leave through its two buttons.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        // The stored state defaults to -1. States 1 and -1 show the box checked; any other value
        // shows it unchecked.
        consentState = GdprPreferences.INSTANCE.getGdprStatus();
        boolean consentStatus =
                (consentState == 1)
                        || (consentState == -1);

        consentCheckBox = findViewById(R.id.prilaren_consent_cb);
        consentCheckBox.setChecked(consentStatus);

        TextView consentNote = findViewById(R.id.prilaren_consent_note);
        consentNote.setText(buildNoteText(context));
        consentNote.setMovementMethod(LinkMovementMethod.getInstance());

        ListView demandLinks = findViewById(R.id.prilaren_consent_demand_links);
        String[] linkEntries = context.getResources().getStringArray(R.array.prilaren_consent_demand_links);
        final LinkAdapter adapter = new LinkAdapter(context,
                R.layout.prilaren_consent_links_item, linkEntries);
        demandLinks.setAdapter(adapter);

        // This event is logged each time the dialog is built, before any user action.
        AdEventTracker.logFilteredEvent("show_sdk_consent_option", null);

        // Listen for clicks to demand list items
        demandLinks.setOnItemClickListener(new ListView.OnItemClickListener() {
            // Each list entry is itself the URL to open. When no app handles the view intent, a
            // long toast shows the failure message instead of crashing.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = adapter.getItem(position);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    String error = context.getString(R.string.prilaren_consent_consent_open_failed);
                    Toast.makeText(context, error, Toast.LENGTH_LONG).show();
                }
            }
        });

        findViewById(R.id.prilaren_consent_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdEventTracker.logFilteredEvent("click_sdk_consent_back_key", null);
                // Going back also stores the checkbox state, so leaving this way still commits a
                // choice of 1 or 0.
                consentState = consentCheckBox.isChecked() ? 1 : 0;
                saveConsent(consentState);
                // 返回 oxPolicyDlg 界面，检查是否可用再显示
                if (OxAdDialogManager.getInstance().isReady()) {
                    OxAdDialogManager.getInstance().show();
                } else {
                    new ConsentPolicyDialog(context).show();
                }
                dismiss();
            }
        });
        findViewById(R.id.prilaren_consent_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String eventName;
                // The event name records which choice was saved, and it is logged before
                // saveConsent logs its own yes/no event.
                if (consentCheckBox.isChecked()) {
                    eventName = "click_sdk_consent_save_accept";
                } else {
                    eventName = "click_sdk_consent_save_reject";
                }
                AdEventTracker.logFilteredEvent(eventName, null);
                consentState = consentCheckBox.isChecked() ? 1 : 0;
                saveConsent(consentState);
                OxAdDialogManager.getInstance().show();
                dismiss();
            }
        });
    }

    /**
     * Returns the note unstyled when no policy URL is configured or when the policy phrase is not
     * found in the note. Otherwise the phrase gets an underline, a click handler and the link
     * color, all over the same range. For example, if the phrase starts at 10 and is 14 characters
     * long, all three spans cover 10 to 24.
     */
    public final SpannableString buildNoteText(final Context context) {
        String noteText = context.getString(R.string.prilaren_consent_consent_note);
        final String policyUrl = OxAdDialogManager.getPolicyUrl();
        if (TextUtils.isEmpty(policyUrl)) {
            return new SpannableString(noteText);
        }

        SpannableString clickableNoteText = new SpannableString(noteText);
        String subStr = context.getString(R.string.prilaren_consent_consent_policy);
        int start = noteText.indexOf(subStr);
        int end = start + subStr.length();
        if (start != -1) {
            clickableNoteText.setSpan(new UnderlineSpan(),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            clickableNoteText.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    //访问隐私政策链接
                    Uri uri = Uri.parse(policyUrl);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run when the captured context is
                    // not an activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setData(uri);
                    context.startActivity(intent);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            clickableNoteText.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.prilaren_consent_link_color)),
                    start,
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return clickableNoteText;
    }

    /**
     * Logs consent_gdpr_yes only for 1 and consent_gdpr_no for every other value, then writes the
     * status. When both the stored value and the new value are -1, the stored key is removed
     * first.
     */
    public final void saveConsent(int consentState) {
        if (consentState == 1) {
            AdEventTracker.logFilteredEvent("consent_gdpr_yes", null);
        } else {
            AdEventTracker.logFilteredEvent("consent_gdpr_no", null);
        }
        if (-1 == GdprPreferences.INSTANCE.getGdprStatus() &&
                -1 == consentState) {
            GdprPreferences.INSTANCE.getPreferences().edit().remove("gdpr_status").apply();
        }
        GdprPreferences.INSTANCE.setGdprStatus(consentState);
    }

    /**
     * An adapter for showing consent information links in a list.
     */
    public static class LinkAdapter extends ArrayAdapter<String> {
        /**
         * The objects must be a String array at runtime, because the cast to String[] happens
         * before the superclass sees them.
         */
        public LinkAdapter(Context context, int resource, Object[] objects) {
            super(context, resource, (String[]) objects);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // The root view of the item layout must be an AppCompatTextView, or this cast throws
            // ClassCastException.
            @SuppressWarnings("ConstantConditions")
            TextView textView = (AppCompatTextView) view;
            SpannableString clickableText = new SpannableString(getItem(position));
            // The whole entry text is underlined so that each URL reads as a link.
            clickableText.setSpan(new UnderlineSpan(), 0, clickableText.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(clickableText);
            return view;
        }
    }
}
