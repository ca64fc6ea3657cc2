/*
 * Starts PAGSdk at most once successfully. The app id comes from remote config and the consent
 * value from ConsentManager's preferences, defaulting to 1 when unset. The time from the init call
 * to the SDK's reply is reported as an event on both success and failure. Only success sets
 * initialized and runs the caller's callback.
 */
package com.adsdk.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.util.AppUtils;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

public class PangleInitializer {

    public static volatile PangleInitializer instance;
    /**
     * Set only in the success callback, so after a failure, and before any reply arrives, later
     * initialize calls pass the early-return check and start init again.
     */
    public volatile boolean initialized;
    public long initTimeMillis = 0;

    public PangleInitializer() {

    }

    public static PangleInitializer getInstance() {
        // Double-checked locking that reads the volatile field once into a local, avoiding a
        // second volatile read on the common path.
        PangleInitializer localInstance = instance;
        if (localInstance == null) {
            synchronized (PangleInitializer.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new PangleInitializer();
                }
            }
        }
        return localInstance;
    }

    public void initialize(final Context context, final Runnable callback) {
        if (isInitialized()) {
            return;
        }
        final String appId = OxRemoteConfigHelper.getPangleID("Appid");
        AdLog.logDebug("pangle Appid ，" + appId);
        if (TextUtils.isEmpty(appId)) {
            // With no app id configured, the method returns without initializing and without
            // running the callback.
            return;
        }
        SharedPreferences preferences = ConsentManager.getInstance(context).getPreferences();
        int defValue = preferences.getInt("pref_custom_consent_string", 1);
        AdLog.logDebug("pangle Max gdpr ，" + defValue);
        PAGConfig pagConfig = new PAGConfig.Builder()
                .appId(appId)
                .debugLog(OxAdSdkManager.getInstance().isDebugEnabled())
                .supportMultiProcess(false)
                .setPAConsent(defValue)
                .build();
        // The start time is stored in a field shared by both SDK callbacks, so it is measured from
        // the latest initialize call that reached this point.
        initTimeMillis = System.currentTimeMillis();
        AdLog.logDebug("Pangle init " + appId);
        PAGSdk.init(context, pagConfig, new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                AdEventUtil.trackPangleInitSdkEvent(System.currentTimeMillis() - initTimeMillis, AppUtils.isWebViewInstalled(context), null);
                AdLog.logDebug("Pangle init success " + appId);
                initialized = true;
                if (callback != null) {
                    callback.run();
                }
            }

            @Override
            public void fail(int code, String msg) {
                AdEventUtil.trackPangleInitSdkEvent(System.currentTimeMillis() - initTimeMillis, AppUtils.isWebViewInstalled(context), msg);
                AdLog.logDebug("Pangle init fail " + msg);
                // The callback is not run on failure, so callers waiting on it get no signal for
                // failure or a missing app id.
                initialized = false;
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }
}
