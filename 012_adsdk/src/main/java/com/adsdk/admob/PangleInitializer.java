/*
 * Starts the Pangle SDK once, using an app id from remote config and a consent value from shared
 * preferences. init returns early when already initialized or when no app id is configured. The
 * SDK reports back through a callback, which records elapsed time and WebView presence in an
 * event. Only the success path sets initialized and runs the caller's Runnable.
 */
package com.adsdk.admob;

import android.content.Context;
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
     * Volatile because the SDK callback writes it and other threads read it through isInitialized.
     */
    public volatile boolean initialized;
    public long initStartTime = 0;
    public static PangleInitializer getInstance() {
        if (instance == null) {
            synchronized (PangleInitializer.class) {
                if (instance == null) {
                    instance = new PangleInitializer();
                }
            }
        }
        return instance;
    }

    public void init(final Context context, Runnable onInitialized) {
        if (isInitialized()) {
            return;
        }
        final String appId = OxRemoteConfigHelper.getPangleID("Appid");
        AdLogger.debug("pangle Appid ，"+appId);
        // With no app id the SDK is not started and onInitialized never runs.
        if (TextUtils.isEmpty(appId)) {
            return;
        }

        // The consent value is read as an int preference defaulting to 1 and passed to
        // setPAConsent.
        int gdpr = SharedPrefsProvider.getInstance(context).getPreferences().getInt(
                "pref_custom_consent_string", 1);
        AdLogger.debug("pangle Max gdpr ，"+gdpr);
        PAGConfig config = new PAGConfig.Builder()
                .appId(appId)
                .debugLog(OxAdSdkManager.getInstance().isDebugEnabled())
                .supportMultiProcess(false)
                .setPAConsent(gdpr)
                .build();
        // Shared start time that both callbacks subtract from to report elapsed milliseconds.
        initStartTime = System.currentTimeMillis();
        AdLogger.debug("Pangle init "+appId);
        PAGSdk.init(context, config, new PAGSdk.PAGInitCallback() {
            @Override
            public void success() {
                // The success event carries a null message; the fail event carries the SDK's
                // message.
                AdEventUtil.trackPangleInitSdkEvent(System.currentTimeMillis() - initStartTime, AppUtils.isWebViewInstalled(context),null);
                AdLogger.debug("Pangle init success " + appId);
                initialized = true;
                if (onInitialized != null) {
                    onInitialized.run();
                }
            }

            @Override
            public void fail(int code, String msg) {
                AdEventUtil.trackPangleInitSdkEvent(System.currentTimeMillis() - initStartTime, AppUtils.isWebViewInstalled(context),msg);
                AdLogger.debug("Pangle init fail " + msg);
                // Leaves initialized false, so a later init call tries again; onInitialized is not
                // run.
                initialized = false;
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

}
