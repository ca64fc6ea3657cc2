/*
 * Shows a consent screen that can't be cancelled, with a checkbox that starts from the stored GDPR
 * status, a note that links to the policy URL, and a list of partner links that open in a viewer.
 * The back and save buttons both turn the checkbox into 1 or 0, keep it in choice, persist it
 * through saveConsent into GdprPreferences, and dismiss the dialog. Save always tells
 * ConsentManager3 that the dialog closed. Back does so only when ConsentManager3 reports consent
 * as granted, and otherwise opens PrivacyDialog. Analytics events are logged when the dialog shows
 * and for each button.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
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

import com.union.core.R;

public class ConsentDialog extends Dialog {


  public final CheckBox checkBox;


  public ConsentDialog(final Context context) {
    super(context, R.style.MyDialogStyle);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.prilaren_consent_fragment);
    setCanceledOnTouchOutside(false);
    // Neither outside touches nor the system back key close the dialog, so the only ways out are
    // the back and save buttons, and both persist a choice.
    setCancelable(false);

    // Stored choice: 1 accepted, 0 rejected, -1 undecided, as saved by saveConsent.
    int pref = GdprPreferences.instance.getGdprStatus();
    choice = pref;

    checkBox = findViewById(R.id.prilaren_consent_cb);
    // Undecided (-1) counts as checked, so a first-time user sees consent preselected; only a
    // stored rejection (0) starts unchecked.
    checkBox.setChecked(pref == 1 || pref == -1);

    //备注
    TextView noteView = findViewById(R.id.prilaren_consent_note);
    // The note has a clickable policy phrase only when buildNoteText finds both a policy URL and
    // the phrase; the link movement method is what makes its ClickableSpan respond to taps.
    SpannableString spannableString = buildNoteText(context);
    noteView.setText(spannableString);
    noteView.setMovementMethod(LinkMovementMethod.getInstance());

    //合作伙伴链接
    final ListView partners = findViewById(R.id.prilaren_consent_demand_links);
    // Each array entry is both the text shown in the list and the URL opened when that row is
    // clicked.
    final LinksAdapter adapter = new LinksAdapter(context, R.layout.prilaren_consent_links_item,
        context.getResources().getStringArray(R.array.prilaren_consent_demand_links));
    partners.setAdapter(adapter);

    //popup consent show
    AdEventReporter.logEventIfAllowed("show_sdk_consent_option", null);

    // The URL is opened with the dialog's own context; if no app can handle it, a long toast is
    // shown instead of letting the exception escape.
    partners.setOnItemClickListener((adapterView, view, pos, id) -> {
      String url = (String) adapter.getItem(pos);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      try {
        context.startActivity(intent);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(context, context.getString(R.string.prilaren_consent_consent_open_failed),
            Toast.LENGTH_LONG).show();
      }
    });

    findViewById(R.id.prilaren_consent_back).setOnClickListener(v -> {
      AdEventReporter.logEventIfAllowed("click_sdk_consent_back_key", null);
      // The back button saves the checkbox state just like save. If ConsentManager3 does not report
      // consent as granted, the privacy dialog opens instead of the callback being notified.
      final int cb = checkBox.isChecked() ? 1 : 0;
      choice = cb;
      saveConsent(cb);
      if (ConsentManager3.getInstance().isConsentGranted()) {
        ConsentManager3.getInstance().onDialogClosed();
      } else {
        new PrivacyDialog(context).show();
      }
      // dismiss runs after PrivacyDialog.show, so the privacy dialog is already up when this one
      // goes away.
      dismiss();
    });

    findViewById(R.id.prilaren_consent_save).setOnClickListener(v -> {
      AdEventReporter.logEventIfAllowed(
          checkBox.isChecked() ? "click_sdk_consent_save_accept" : "click_sdk_consent_save_reject",
          null);
      final int cb = checkBox.isChecked() ? 1 : 0;
      choice = cb;
      saveConsent(cb);
      // Unlike back, save notifies the callback whether the user accepted or rejected.
      ConsentManager3.getInstance().onDialogClosed();
      dismiss();
    });

  }


  /**
   * Returns the plain note when no policy URL is configured or the policy phrase isn't in the
   * note. Otherwise the first occurrence of the phrase is underlined, coloured and made clickable;
   * for example, a phrase starting at index 10 with length 14 gets spans over [10, 24).
   */
  public final SpannableString buildNoteText(Context context) {
    String note = context.getString(R.string.prilaren_consent_consent_note);
    final String policyUrl = ConsentManager3.getPolicyUrl();
    if (TextUtils.isEmpty(policyUrl)) {
      return new SpannableString(note);
    }
    SpannableString spannableString = new SpannableString(note);
    String target = context.getString(R.string.prilaren_consent_consent_policy);
    int start = note.indexOf(target);
    int end = start + target.length();
    if (start == -1) {
      return spannableString;
    }

    spannableString.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannableString.setSpan(new ClickableSpan() {
      @Override
      public void onClick(View widget) {
        Uri uri = Uri.parse(policyUrl);
        // The new-task flag lets the view be launched even when the context is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .setData(uri);
        context.startActivity(intent);

      }
    }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    spannableString.setSpan(
        new ForegroundColorSpan(
            context.getResources().getColor(R.color.prilaren_consent_link_color)),
        start, end,
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    return spannableString;
  }


  /**
   * 0: Rejected
   * 1: Accepted
   * -1: Undecided
   */
  public int choice;


  /**
   * Logs the yes event only for 1; 0 and any other value log the no event. The stored status is
   * then overwritten with the given value.
   */
  public final void saveConsent(final int choice) {
    if (choice == 1) {
      AdEventReporter.logEventIfAllowed("consent_gdpr_yes", null);
    } else {
      AdEventReporter.logEventIfAllowed("consent_gdpr_no", null);
    }

    if (GdprPreferences.instance.getGdprStatus() == -1 && choice == -1) {
      //去除旧数据，保证打开持久监听
      GdprPreferences.instance.getPrefs().edit().remove("gdpr_status").apply();
    }
    GdprPreferences.instance.setGdprStatus(choice);
  }


  /**
   * Renders each string item fully underlined; the item layout's root must be an
   * AppCompatTextView, because the view from ArrayAdapter is cast to it.
   */
  public static class LinksAdapter extends ArrayAdapter<Object> {

    public LinksAdapter(Context context, int res, Object[] setData) {
      super(context, res, setData);
    }

    @Override
    public View getView(final int pos, final View convertView, final ViewGroup parent) {
      AppCompatTextView tv = (AppCompatTextView) super.getView(pos, convertView, parent);
      // Items are cast to CharSequence, so the array must hold text.
      SpannableString content = new SpannableString((CharSequence) getItem(pos));
      // The underline covers the whole item, so a 20-character URL is underlined over [0, 20).
      content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
      tv.setText(content);
      return tv;
    }
  }

}
