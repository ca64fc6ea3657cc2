/*
 * A plain activity that stays open while a full screen ad shows and closes itself in two cases:
 * its current intent carries a true "is_finish" extra, or an ACTION_FINISH broadcast arrives.
 * onCreate reads the "tag" extra used in its log lines, checks the finish flag, then registers the
 * receiver. onNewIntent replaces the stored intent so the same check sees the new extras, and
 * onDestroy unregisters the receiver. The receiver holds the activity only through a weak
 * reference.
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

/**
 * Helper activity used while a full screen ad is shown; it finishes itself on request.
 */
public class FullScreenAdHelperActivity extends Activity
{
    /**
     * Only broadcasts with this action finish the activity; onReceive checks the action again
     * before acting.
     */
    private static final String ACTION_FINISH = "com.prilaren.intent.ACTION_FINISH";
    public BroadcastReceiver receiver;
    public String tag = null;

    /**
     * Activity created listener.
     * Hides the title bar and registers the finish receiver.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Read before the checks so the finish and destroy logs carry the tag; it stays null when
        // the extra is absent.
        tag = getIntent().getStringExtra("tag");
        // Finishing here does not skip registration below; onDestroy later unregisters the
        // receiver.
        finishIfRequested();
        registerFinishReceiver();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the first intent and a later finish
        // request would go unseen.
        setIntent(intent);
        finishIfRequested();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AdLog.logDebug(tag, "FullScreenAdHelperActivity destroy");
        unregisterFinishReceiver();
    }

    public final void finishIfRequested()
    {
        if (getIntent().getBooleanExtra("is_finish", false)){
            AdLog.logDebug(tag, "finish fullscreen ad helper activity.");
            finish();
        }
    }

    public final void registerFinishReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_FINISH);

        receiver = new FinishActionReceiver(this);
        // The overload taking a flags argument exists from API 26; older devices use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public final void unregisterFinishReceiver()
    {
        // The null check makes a repeated call a no-op, and clearing the field stops
        // unregisterReceiver from running twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public static class FinishActionReceiver extends BroadcastReceiver
    {
        public final WeakReference<Activity> activityRef;

        public FinishActionReceiver(Activity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (!ACTION_FINISH.equals(intent.getAction())) {
                return;
            }

            // Once the activity has been collected the reference is empty and the broadcast is
            // ignored.
            Activity activity = activityRef.get();
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
