/*
 * A blank, title-less helper activity that closes itself on request in two ways. The first is a
 * boolean extra "is_finish" set to true on the intent that starts it or is re-delivered to it. The
 * second is a broadcast with the finish action, caught by the receiver it registers in onCreate.
 * The optional "tag" extra sets the log tag for its debug messages. The receiver lives from
 * onCreate until onDestroy, which unregisters it and clears the field, so a second cleanup does
 * nothing.
 */
package com.adsdk.android.ads;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import com.adsdk.core.AdLog;

import java.lang.ref.WeakReference;

public class FullScreenAdHelperActivity extends Activity {

    /**
     * Set by registerFinishReceiver and cleared by unregisterFinishReceiver; null means no
     * receiver is registered.
     */
    public BroadcastReceiver receiver;
    public String tag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is added, so this stays at the top
        // of onCreate.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 获取日志标签
        tag = getIntent().getStringExtra("tag");

        // 调用独立方法处理结束标志
        checkFinishExtra();

        // 注册广播接收器
        registerFinishReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent lets checkFinishExtra, which reads getIntent(), see the
        // extra of this new delivery instead of the first one.
        setIntent(intent);
        checkFinishExtra();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdLog.debug(tag,"FullScreenAdHelperActivity destroy");
        // 反注册广播接收器
        unregisterFinishReceiver();
    }

    public final void checkFinishExtra() {
        boolean isFinish = getIntent().getBooleanExtra("is_finish", false);
        if (isFinish) {
            AdLog.debug(tag,"finish fullscreen ad helper activity.");
            finish();
        }
    }

    public final void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prilaren.intent.ACTION_FINISH");

        receiver = new FinishReceiver(this);

        // Android 8.0+ 注册方式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public final void unregisterFinishReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // 静态内部类，以弱引用持有Activity
    public static class FinishReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the registration does not keep a finished activity alive; onReceive skips
         * the call once the reference has been cleared.
         */
        public final WeakReference activityRef;

        public FinishReceiver(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prilaren.intent.ACTION_FINISH".equals(intent.getAction())) {
                Activity activity = (Activity) activityRef.get();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
    }
}
