/*
 * Holds ad restriction settings supplied as a JSON string. init reads them first from the local
 * cache, and loadFromRemote later reads the remote value, which also refreshes the cache. Device
 * model, processor count and system version are captured once when the instance is built, and each
 * restriction check logs them with the current free memory. Both checks return false for every
 * format.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;
import com.google.gson.Gson;

public class RemoteConfigManager {

    /**
     * Not volatile; access goes through the synchronized getInstance.
     */
    public static RemoteConfigManager instance;
    public boolean isInitialized;
    public final String deviceModel = AppUtils.getDeviceModel();
    public final String cpuCount = AppUtils.getAvailableProcessors() + "";
    public final String systemVersion = AppUtils.getSystemVersion();

    /**
     * Holds the remote JSON when it arrives before the SDK is initialised, because the cache can
     * only be opened with the SDK's context.
     */
    public String restrictJson;

    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    // Đọc cấu hình hạn chế đã lưu cục bộ
    public void init(Context context) {
        SdkPreferences.getInstance().init(context);
        String localJson = SdkPreferences.getInstance().getAdRestrict();
        Logger.debug("AdRestrict Local : " + localJson);

        // Set before the empty check, so init marks the manager initialised even when nothing is
        // cached.
        isInitialized = true;
        if (TextUtils.isEmpty(localJson)) {
            return;
        }
        applyRestrictJson(localJson);
    }

    // Đọc cấu hình hạn chế từ Firebase Remote Config
    public void loadFromRemote() {
        // A missing remote value comes back as an empty string, so the method returns early
        // without parsing, caching or setting isInitialized.
        String remoteJson = OxRemoteConfigHelper.getString("Ox_Restrict", "");
        Logger.debug("AdRestrict Firebase : " + remoteJson);

        if (TextUtils.isEmpty(remoteJson)) {
            return;
        }
        // Parse luôn JSON remote
        applyRestrictJson(remoteJson);

        // Sau đó lưu lại cache mới
        if (OxAdSdkManager.getInstance().isSdkInitialed()) {
            SdkPreferences.getInstance().init(OxAdSdkManager.getInstance().getContext());
            SdkPreferences.getInstance().setAdRestrict(remoteJson);
        } else {
            restrictJson = remoteJson;
        }

        isInitialized = true;
    }

    public boolean shouldRestrictLoad(String format) {
        Logger.debug("AdRestrict Load adFormat : " + format
                + ", deviceModel : " + deviceModel
                + ", CPU Count " + cpuCount
                + ", systemVersion : " + systemVersion
                + ", Memory : " + AppUtils.getAvailableMemory()
        );
        boolean restrict = false;
        Logger.debug("AdRestrict Load : " + restrict);
        return restrict;
    }

    public boolean shouldRestrictShow(String format) {
        Logger.debug("AdRestrict Show adFormat : " + format
                + ", deviceModel : " + deviceModel
                + ", CPU Count " + cpuCount
                + ", systemVersion : " + systemVersion
                + ", Memory : " + AppUtils.getAvailableMemory());
        boolean restrict = false;
        Logger.debug("AdRestrict Show : " + restrict);
        return restrict;
    }

    public final void applyRestrictJson(String json) {
        try {
            BaseModel base = new Gson().fromJson(json, BaseModel.class);
            CastAssertions.requireNull(base);
            throw null;
        } catch (Throwable e) {
          // Any failure, including a Gson syntax error, is caught here and logged only at debug
          // level.
          Logger.debug(e.getMessage());
        }
    }

}
