/*
 * Shows a modal consent screen with a checkbox, a note whose policy phrase can link to a privacy
 * URL, and a list of link URLs. The checkbox starts from the status stored in
 * ConsentDialogController. Toggling it only logs an event. Back and save both store 1 or 0 through
 * the controller and close the dialog. Back then either dismisses through the controller or opens
 * a ConsentTipDialog, depending on isGdprFlag. Logged values use 3 for accept and 0 for reject,
 * while stored values use 1 and 0.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.prilaren.core.R;

public class ConsentDialog extends Dialog {

    public final CheckBox consentCheckBox;
    /**
     * Holds the status loaded at construction until back or save overwrites it with 1 or 0.
     */
    public int consentStatus;

    public ConsentDialog(Context context) {
        super(context, R.style.MyDialogStyle);

        // 无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 加载布局
        setContentView(R.layout.prilaren_consent_fragment);

        // 禁止点击外部或返回键关闭
        setCanceledOnTouchOutside(false);
        // Neither an outside touch nor the system back key closes it, so the dialog ends only
        // through the back or save button, and both of them store a status.
        setCancelable(false);

        consentStatus = ConsentDialogController.getInstance(context).getStatus();
        
        // Stored statuses 1 and -1 start checked; any other value, such as 0, starts unchecked.
        boolean initCheck = (consentStatus == 1 || consentStatus == -1);
        // Read once here and used for logging; the back handler reads the flag again when deciding
        // how to close.
        boolean isConsentRequired = ConsentDialogController.getInstance(context).isGdprFlag();

        consentCheckBox = findViewById(R.id.prilaren_consent_cb);
        consentCheckBox.setChecked(initCheck);

        // Only logs the change; nothing is stored until back or save is pressed.
        consentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // 勾选为3（接受），未勾选为0（拒绝）
            int accept = isChecked
                    ? 3
                    : 0;
            // 追踪CMP状态改变事件
            GdprEventLogger.logCmpChangeConsentState(context,
                    isConsentRequired, accept);
        });

        TextView tvNote = findViewById(R.id.prilaren_consent_note);
        final SpannableString styledText = buildNoteText(context);
        tvNote.setText(styledText);
        // Without LinkMovementMethod the ClickableSpan in the note would not receive taps.
        tvNote.setMovementMethod(LinkMovementMethod.getInstance());

        ListView listDemand = findViewById(R.id.prilaren_consent_demand_links);
        final ConsentLinksAdapter linksAdapter = new ConsentLinksAdapter(context, R.layout.prilaren_consent_links_item,
                context.getResources().getStringArray(R.array.prilaren_consent_demand_links));
        listDemand.setAdapter(linksAdapter);

        // 事件追踪 - 选项页展示
        GdprEventLogger.logCmpShowOption(context,
                isConsentRequired);
        
        listDemand.setOnItemClickListener((parent, view, position, id) -> {
            // Each list item string is used directly as the URL to open; if no app can handle it,
            // a toast is shown instead.
            String url = (String) linksAdapter.getItem(position);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            final Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context,
                        context.getString(R.string.prilaren_consent_consent_open_failed),
                        Toast.LENGTH_LONG).show();
            }
        });
        // 点击返回按钮：追踪事件并保存状态
        findViewById(R.id.prilaren_consent_back).setOnClickListener(v -> {
            GdprEventLogger.logCmpOptionBack(context, isConsentRequired);
            // Stores the checkbox state just as save does, but the back event is logged without
            // the accept value.
            consentStatus = consentCheckBox.isChecked() ? 1 : 0;
            saveConsentStatus(consentStatus);
            // The flag is read again here rather than reusing isConsentRequired.
            if (ConsentDialogController.getInstance(context).isGdprFlag()) {
                ConsentDialogController.getInstance(context).dismissDialog();
            } else {
                new ConsentTipDialog(context, 1).show();
            }
            ConsentDialog.this.dismiss();
        });
        // 点击保存按钮：追踪事件并保存状态
        findViewById(R.id.prilaren_consent_save).setOnClickListener(v -> {
            // 勾选为3（接受），未勾选为0（拒绝）
            int accept = consentCheckBox.isChecked()
                    ? 3
                    : 0;
            // 事件追踪 - 保存选项
            GdprEventLogger.logCmpOptionSave(context,
                    isConsentRequired, accept);

            // Stores 1 or 0, while the save event above logs 3 or 0 for the same choice.
            consentStatus = consentCheckBox.isChecked() ? 1 : 0;
            saveConsentStatus(consentStatus);
            ConsentDialogController.getInstance(context).dismissDialog();
            ConsentDialog.this.dismiss();
        });
    }

    /**
     * 生成带有点击事件的富文本说明
     * <p>
     * 如果配置了隐私政策链接，则在说明文字中添加该链接。
     * 隐私政策部分的文字会以特殊样式显示（下划线、颜色），
     * 点击可跳转到隐私政策URL。
     *
     * @return 处理后的富文本，可直接设置到 TextView
     */
    public final SpannableString buildNoteText(Context context) {
        // 获取原始说明文字
        String originalText = context.getString(R.string.prilaren_consent_consent_note);
        // A static lookup; an empty or null URL skips all styling below.
        final String url = ConsentDialogController.getPrivacyUrl();
        
        // URL 为空时返回普通文本，不做任何特殊处理
        if (TextUtils.isEmpty(url)) {
            return new SpannableString(originalText);
        }
        
        // 创建富文本，用于添加样式和点击事件
        SpannableString spannableString = new SpannableString(originalText);
        final String policyText = context.getString(R.string.prilaren_consent_consent_policy);
        // 查找隐私政策文字在原文中的位置，以便精确应用样式
        int startIndex = originalText.indexOf(policyText);
        // Computed even when the phrase is missing, but used only under the startIndex check. Only
        // the first occurrence of the phrase is styled.
        int endIndex = startIndex + policyText.length();

        if (startIndex != -1) {
            // 添加下划线样式，提示文字是可点击的
            spannableString.setSpan(new UnderlineSpan(), startIndex, endIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 添加点击事件，打开隐私政策链接
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View view) {
                    Uri uri = Uri.parse(url);
                    // FLAG_ACTIVITY_NEW_TASK lets the start succeed when the context is not an
                    // Activity.
                    Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(uri);
                    context.startActivity(intent);
                }
            }, startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // 修改隐私政策文字的颜色，增强视觉提示
            spannableString.setSpan(new ForegroundColorSpan(
                    context.getResources().getColor(R.color.prilaren_consent_link_color)),
                    startIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableString;
    }

    /**
     * Uses the dialog's own context rather than the one passed to the constructor.
     */
    public final void saveConsentStatus(int status) {
        ConsentDialogController.getInstance(getContext()).setStatus(status);
    }

    /**
     * Items are the raw string-array entries, each shown underlined and used as a URL by the
     * dialog's click handler.
     */
    public static class ConsentLinksAdapter extends ArrayAdapter {
        public ConsentLinksAdapter(@NonNull Context context, int resource, @NonNull Object[] objects) {
            super(context, resource, objects);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View itemView = super.getView(position, convertView, parent);
            // The root view of the item layout must be an AppCompatTextView, or this cast throws
            // ClassCastException.
            TextView view = (AppCompatTextView) itemView;
            final SpannableString styledText = new SpannableString((CharSequence) getItem(position));
            styledText.setSpan(new UnderlineSpan(), 0, styledText.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            view.setText(styledText);
            return itemView;
        }

    }
}
