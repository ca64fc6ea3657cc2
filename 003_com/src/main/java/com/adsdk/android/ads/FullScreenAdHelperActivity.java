/*
 * A bare full-screen activity that ad code can close in two ways. One is to start or re-deliver it
 * with the boolean extra is_finish set to true. The other is to send a broadcast with the finish
 * action. onCreate reads the tag extra (used only in log lines), checks the extra and registers a
 * receiver for the broadcast. onNewIntent swaps in the new intent and checks the extra again, and
 * onDestroy removes the receiver.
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

import com.adsdk.core.Logger;

import java.lang.ref.WeakReference;

/**
 * 1、启动时可通过 is_finish 这个extra 直接 finish
 * 2、也可以发广播通知finish
 */
public class FullScreenAdHelperActivity extends Activity {
    /**
     * Set in registerFinishReceiver and cleared in unregisterFinishReceiver, so a non-null value
     * means a receiver is currently registered.
     */
    public BroadcastReceiver finishReceiver;
    public String adTag;

    /**
     * 收到结束广播时关闭 Activity
     */
    public static class FinishReceiver extends BroadcastReceiver {
        /**
         * Held weakly so the registered receiver does not keep the activity reachable; once it is
         * collected, onReceive does nothing.
         */
        public final WeakReference<Activity> activityRef;

        public FinishReceiver(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.prilaren.intent.ACTION_FINISH".equals(intent.getAction())) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.finish(); // 执行 Activity 的 finish 操作
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隐藏标题
        adTag = getIntent().getStringExtra("tag");
        finishIfRequested();
        // The receiver is registered even when finishIfRequested has just called finish; onDestroy
        // still runs afterwards and unregisters it.
        registerFinishReceiver();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed because finishIfRequested reads getIntent(), which would otherwise
        // keep returning the launch intent.
        setIntent(intent);
        finishIfRequested();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(adTag, "FullScreenAdHelperActivity destroy");
        unregisterFinishReceiver();
    }

    public final void finishIfRequested() {
        if (getIntent().getBooleanExtra("is_finish", false)) {
            Logger.debug(adTag, "finish fullscreen ad helper activity.");
            finish();
        }
    }

    public final void registerFinishReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.prilaren.intent.ACTION_FINISH");
        finishReceiver = new FinishReceiver(this);
        // Android 8.0+ 可传入 flags
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the three-argument overload takes flags; RECEIVER_EXPORTED marks the
            // receiver as able to receive broadcasts from other apps.
            registerReceiver(finishReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(finishReceiver, filter);
        }
    }

    public final void unregisterFinishReceiver() {
        // The null check makes a second call harmless, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
    }
}
