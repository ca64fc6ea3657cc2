/*
 * Singleton that records device facts at construction and loads ad restriction JSON, either from
 * locally saved game settings or from the remote config key Ox_Restrict. Remote values are
 * applied, then persisted to GameSettings if the SDK manager is initialized, or kept in
 * pendingRestrictConfig otherwise. canLoadAd and canShowAd log the format and device details and
 * return false.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;
import com.google.gson.Gson;

/**
 * @desciption: 广告限制管理类
 */
public class AdRestrictManager {
    public static AdRestrictManager instance;
    /**
     * Set after a local load even when nothing was stored, but after a remote load only when a
     * non-empty value arrived.
     */
    public boolean restrictLoaded;

    public final String deviceModel;
    public final String cpuCount;
    public final String systemVersion;
    /**
     * Holds the latest remote JSON received while the SDK manager was not yet initialized.
     */
    public String pendingRestrictConfig;

    /**
     * Device model, processor count (as a string) and system version are read once here and reused
     * in every restriction log line.
     */
    public AdRestrictManager() {
        deviceModel = AppUtils.getDeviceModel();
        cpuCount = AppUtils.getAvailableProcessors() + "";
        systemVersion = AppUtils.getSystemVersion();
    }

    public static synchronized AdRestrictManager getInstance() {
        if (instance == null) {
            instance = new AdRestrictManager();
        }
        return instance;
    }

    /**
     * 本地广告限制加载
     *
     * @param context context
     */
    public void loadLocalRestrict(Context context) {
        // GameSettings is initialized with the context before reading, because the stored
        // restriction is kept there.
        GameSettings.getInstance().init(context);
        String localRestrict = GameSettings.getInstance().getAdRestrict();
        AdLog.logDebug("AdRestrict Local : " + localRestrict);
        restrictLoaded = true;
        if (TextUtils.isEmpty(localRestrict)) {
            return;
        }
        applyRestrict(localRestrict);
    }

    /**
     * 远程广告限制加载
     */
    public void loadRemoteRestrict() {
        String remoteRestrict = OxRemoteConfigHelper.getString("Ox_Restrict", "");
        AdLog.logDebug("AdRestrict Firebase : " + remoteRestrict);
        if (TextUtils.isEmpty(remoteRestrict)) {
            return;
        }
        applyRestrict(remoteRestrict);
        // Save remote restrict configuration
        if (OxAdSdkManager.getInstance().isSdkInitialed()) {
            GameSettings.getInstance().init(OxAdSdkManager.getInstance().getContext());
            GameSettings.getInstance().setAdRestrict(remoteRestrict);
        } else {
            pendingRestrictConfig = remoteRestrict;
        }
        restrictLoaded = true;
    }

    /**
     * 判断是否可以请求广告
     *
     * @param adFormat 广告格式
     * @return true为可以请求广告
     */
    public boolean canLoadAd(String adFormat) {
        AdLog.logDebug("AdRestrict Load adFormat : " + adFormat + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount
                + ", systemVersion : " + systemVersion + ", Memory : " + AppUtils.getAvailableMemory());
        boolean canLoad = false;
        AdLog.logDebug("AdRestrict Load : " + canLoad);
        return canLoad;
    }

    /**
     * 判断是否可以显示广告
     *
     * @param adFormat 广告格式
     * @return true为可以显示广告
     */
    public boolean canShowAd(String adFormat) {
        AdLog.logDebug("AdRestrict Show adFormat : " + adFormat + ", deviceModel : " + deviceModel + ", CPU Count " + cpuCount
                + ", systemVersion : " + systemVersion + ", Memory : " + AppUtils.getAvailableMemory());
        boolean canShow = false;
        AdLog.logDebug("AdRestrict Show : " + canShow);
        return canShow;
    }

    /**
     * 应用广告限制
     *
     * @param json json
     */
    private void applyRestrict(String json) {
        try {

            // Gson parse errors and any failure from AdLoadTask.load land in the catch below,
            // where they are only logged at debug level.
            RestrictConfig restrict = new Gson().fromJson(json, RestrictConfig.class);
            AdLoadTask.load(restrict);
            // Always ends in a NullPointerException, which is logged below
            throw null;

        } catch (Throwable th) {
            AdLog.logDebug(th.getMessage());
        }
    }

}
