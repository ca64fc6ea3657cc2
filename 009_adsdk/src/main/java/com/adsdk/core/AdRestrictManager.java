/*
 * Holds device facts captured once at construction and feeds restriction config from two sources
 * into applyRestrictConfig: the copy persisted in GameStateStore, read in init, and the
 * "Ox_Restrict" remote config value, read in loadFirebaseConfig. A remote value is written back to
 * the store when the SDK is already initialized; otherwise it is kept in pendingRestrictConfig.
 * The load and show checks log the device facts together with the current available memory and
 * answer false for every format.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;
import com.google.gson.Gson;

public class AdRestrictManager {
    public static AdRestrictManager instance;
    /**
     * Read once in the constructor; only available memory is re-read on each check.
     */
    public final String deviceModel;
    public final String cpuCount;
    public final String systemVersion;
    public boolean initialized;
    public String pendingRestrictConfig;

    public AdRestrictManager() {
        this.deviceModel = AppUtils.getDeviceModel();
        this.cpuCount = AppUtils.getAvailableProcessors() + "";
        this.systemVersion = AppUtils.getSystemVersion();
    }

    public static synchronized AdRestrictManager getInstance() {
        if (instance == null) {
            instance = new AdRestrictManager();
        }
        return instance;
    }

    /**
     * Initializes the shared store first, because getAdRestrict only returns a persisted value
     * once the store has loaded its preferences. An empty or absent stored value leaves nothing to
     * apply.
     */
    public void init(Context context) {
        GameStateStore.getInstance().init(context);

        boolean isFirstInit = this.initialized;
        String localRestrict = GameStateStore.getInstance().getAdRestrict();
        AdLog.debug("AdRestrict Local : " + localRestrict);
        this.initialized = true;
        if (TextUtils.isEmpty(localRestrict)) {
            return;
        }
        applyRestrictConfig(localRestrict);
    }

    public void loadFirebaseConfig() {
        String firebaseRestrict = OxRemoteConfigHelper.getString("Ox_Restrict", "");
        AdLog.debug("AdRestrict Firebase : " + firebaseRestrict);
        if (TextUtils.isEmpty(firebaseRestrict)) {
            return;
        }
        applyRestrictConfig(firebaseRestrict);
        // The store needs a context to open its preferences, and that context is only taken from
        // the SDK manager after initialization.
        if (OxAdSdkManager.getInstance().isSdkInitialed()) {
            GameStateStore.getInstance().init(OxAdSdkManager.getInstance().getContext());
            GameStateStore.getInstance().setAdRestrict(firebaseRestrict);
        } else {
            pendingRestrictConfig = firebaseRestrict;
        }
        this.initialized = true;
    }

    public boolean canLoadAd(String format) {
        AdLog.debug("AdRestrict Load adFormat : " + format + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount + ", systemVersion : " + systemVersion + ", Memory : " + AppUtils.getAvailableMemory());
        AdLog.debug("AdRestrict Load : " + false);
        return false;
    }

    public boolean canShowAd(String format) {
        AdLog.debug("AdRestrict Show adFormat : " + format + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount + ", systemVersion : " + systemVersion + ", Memory : " + AppUtils.getAvailableMemory());
        AdLog.debug("AdRestrict Show : " + false);
        return false;
    }

    /**
     * Parses the JSON into a BaseModel with Gson. Any parse or assertion error is caught as a
     * Throwable and only its message is logged, so callers never receive an exception from this
     * method.
     */
    public final void applyRestrictConfig(String restrictConfig) {
        try {
            BaseModel restrictModel = new Gson().fromJson(restrictConfig, BaseModel.class);
            NullAssert.assertNull(restrictModel);
            // Always ends here; the failure is logged below.
            throw null;
        } catch (Throwable e) {
            AdLog.debug(e.getMessage());
        }
    }
}
