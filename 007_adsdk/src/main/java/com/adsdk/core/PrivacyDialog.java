/*
 * A privacy notice that can't be cancelled, with the app name filled into its content and a
 * default string used when AppUtils returns an empty name. Accept logs events, stores 1 through
 * ConsentDialogController and asks that controller to dismiss its dialog before closing this one.
 * More opens ConsentDialog and closes this one. choice starts at -1 and becomes 1 only on accept.
 */
package com.adsdk.core;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Window;

import androidx.appcompat.widget.AppCompatTextView;

import com.adsdk.android.ads.util.AppUtils;
import com.union.core.R;

// 隐私政策窗口
public class PrivacyDialog extends Dialog {
  /**
   * 0: Rejected
   * 1: Accepted
   * -1: Undecided
   */
  public int choice = -1;

  public PrivacyDialog(Context context) {
    super(context, R.style.MyDialogStyle);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    //show隐私弹窗
    AdEvents.dispatchEvent("show_sdk_consent_privacy", null);
    setContentView(R.layout.prilaren_consent_privacy_fragment);
    setCanceledOnTouchOutside(false);
    setCancelable(false);


    String appName = context.getString(R.string.prilaren_consent_privacy_app_name_default);
    String customAppName = AppUtils.getAppName(context);
    if (!TextUtils.isEmpty(customAppName)) {
      appName = customAppName;
    }

    //更新app名称
    AppCompatTextView tv = findViewById(R.id.prilaren_consent_privacy_content);
    // The app name is put into the format placeholder of the content string.
    tv.setText(String.format(context.getString(R.string.prilaren_consent_privacy_content), appName));

    //接受
    findViewById(R.id.prilaren_consent_privacy_accept).setOnClickListener(v -> {
      AdEvents.dispatchEvent("click_sdk_consent_save_accept", null);
      choice = 1;
      //保存设置
      saveConsent(1);
      //通知回调
      ConsentDialogController.getInstance(getContext()).dismissDialog();
      dismiss();
    });

    //更多
    findViewById(R.id.prilaren_consent_privacy_more).setOnClickListener(v -> {
      AdEvents.dispatchEvent("click_sdk_consent_more", null);
      new ConsentDialog(getContext()).show();
      dismiss();
    });
  }

  /**
   * Same flow as ConsentDialog.saveConsent, except that the status is kept by
   * ConsentDialogController and events go through AdEvents.
   */
  public final void saveConsent(final int choice) {
    if (choice == 1) {
      AdEvents.dispatchEvent("consent_gdpr_yes", null);
    } else {
      AdEvents.dispatchEvent("consent_gdpr_no", null);
    }
    if (ConsentDialogController.getInstance(getContext()).getStatus() == -1 && choice == -1) {
      //去除旧数据，保证打开持久监听
      ConsentDialogController.getInstance(getContext()).prefs.edit().remove("gdpr_status").apply();
    }
    ConsentDialogController.getInstance(getContext()).setStatus(choice);
  }
}
