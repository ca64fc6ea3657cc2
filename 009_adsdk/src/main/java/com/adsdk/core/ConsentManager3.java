/*
 * Singleton that shows consent dialogs and turns the stored choice into the SDK's user-consent
 * flag. Showing either dialog stores the callback, marks dialogShowing and registers this object
 * as a listener on the "prilaren_preferences" file. When a dialog writes
 * "pref_custom_consent_string", onSharedPreferenceChanged maps 0 to deny and 1 to grant through
 * OxAdSdkManager, then unregisters. dismissDialog clears the flag and calls the stored callback.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.adsdk.android.ads.OxAdSdkManager;

import java.util.HashSet;
import java.util.Set;

public class ConsentManager3 implements  SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Double-checked with a volatile field, so concurrent first calls build one instance. The
     * context from the first call is the one kept; later contexts are ignored.
     */
    public static volatile ConsentManager3 instance;
    public final Context context;
    /**
     * Plain flag, only set and read through setReady and isReady in this class.
     */
    public boolean ready = false;
    public boolean dialogShowing = false;
    public final SharedPreferences preferences;
    /**
     * Only one callback is held, so showing a second dialog replaces the earlier one.
     */
    public ConsentCallback callback;
    public final Set listeners = new HashSet();

    public static String getConsentKey() {
        return GdprConsentManager.INSTANCE.getSdkKey();
    }

    public ConsentManager3(Context context) {
        // The singleton keeps the application context, so it holds no Activity.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences("prilaren_preferences", Context.MODE_PRIVATE);

    }

    /**
     * 单例初始化方法
     * @param context 上下文
     * @return 单例的ConsentManager实例
     */
    public static ConsentManager3 getInstance(Context context) {
        if (instance == null) {
            synchronized (ConsentManager3.class) {
                if (instance == null) {
                    instance = new ConsentManager3(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // 仅处理关注的字段
        if ("pref_custom_consent_string".equals(key)) {

            // Read from this manager's own preferences, the only file it registers on; -1 is the
            // default when nothing is stored.
            int state = preferences.getInt("pref_custom_consent_string", -1);
            switch (state) {
                // Unset or removed value: consent is left unchanged.
                case -1:
                    break;

                case 0:
                    denyConsent();
                    break;

                case 1:
                    grantConsent();
                    break;
            }

            synchronized (this) {
                for (Object object : this.listeners) {
                    NullAssert.assertNull(object);
                    // 已知状态下直接抛出 NullPointerException
                    if (state == -1 || state == 0 || state == 1) {
                        throw null;
                    }
                }
            }

            // Unregistered after one handled change, so a later dialog must register again, which
            // both show methods do.
            unregisterPreferenceListener();
        }
    }


    public void dismissDialog() {
        dialogShowing = false;
        if (callback != null){
            callback.onDismiss();
        }
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }


    /**
     * 显示用户合意对话框
     * @param activity 触发对话框的Activity上下文
     * @param callback 对话框关闭回调
     */
    public void showConsentDialog(Activity activity,ConsentCallback callback) {

        this.callback = callback;
        ConsentDialog dialog = new ConsentDialog(activity);
        dialog.show();
        dialogShowing = true;
        // Registered after show, which is still before any write, since the choice is written only
        // on a button click.
        registerPreferenceListener();
    }

    /**
     * 显示隐私同意对话框
     * @param activity 触发对话框的Activity上下文
     * @param callback 对话框关闭回调
     */
    public void showConsentPrivacyDialog(Activity activity,ConsentCallback callback) {

        this.callback = callback;
        ConsentPrivacyDialog dialog = new ConsentPrivacyDialog(activity);
        dialog.show();
        dialogShowing = true;
        registerPreferenceListener();
    }


    /**
     * 是否尚未记录用户同意状态
     * @return true：尚未设置
     */
    public boolean isConsentUnset() {
        if (preferences != null) {
            // True only when no int is stored under the key or it holds -1.
            return preferences.getInt("pref_custom_consent_string", -1) == -1;
        }
        return false;
    }

    /**
     * 返回应用程序首选项。
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }


    public final void registerPreferenceListener() {
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    public final void unregisterPreferenceListener() {
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener( this);
        }
    }

    public final void grantConsent() {
        // Passes the application context held by this manager.
        OxAdSdkManager.getInstance().setHasUserConsent(true,context);
    }

    public final void denyConsent() {
        OxAdSdkManager.getInstance().setHasUserConsent(false,context);
    }


    /**
     * 对话框关闭回调
     */
    public interface ConsentCallback {
        void onDismiss();
    }
}
