/*
 * Builds and sends analytics events for each step of the GDPR consent flow. The steps are start
 * and end of initialisation, region checks, showing and closing the dialog, and user actions in
 * the CMP screens. Each log method starts from one of three layered builders, adds its own fields,
 * and hands the Bundle to AdEvents.dispatchEvent. Platform gives platform, tag and network state;
 * geo adds consent and region codes; base adds force. Status values are read from
 * GdprConsentManager.INSTANCE when each event is built, so every event reflects the consent state
 * at that moment.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;
import com.adsdk.android.ads.util.AppUtils;

/**
 * GDPR 相关埋点事件数据收集和上报
 */
public abstract class GdprEventLogger {

    // ==================== 初始化 ====================

    /**
     * 发起GDPR同意请求
     * 参数：platform，NetworkState，tag
     */
    public static void logInitBegin(Context context) {
        // Only the platform-level fields are sent here, without the geo and consent codes that the
        // later events carry.
        Bundle params = buildPlatformBundle(context);
        AdEvents.dispatchEvent("adsdk_gdpr_begin_init", params);
    }

    /**
     * GDPR同意请求完成
     */
    public static void logInitEnd(Context context, long initStartTime, String error) {
        Bundle params = buildGeoBundle(context);
        // The duration is in seconds with a fraction. For example, a start 1500 ms before now
        // gives 1.5.
        params.putDouble("initDuration", (System.currentTimeMillis() - initStartTime) / 1000.0);
        // A null error adds no key. Text longer than 100 characters is cut to 100.
        putTruncatedString(params, "error", error);
        AdEvents.dispatchEvent("adsdk_gdpr_end_init", params);
    }

    // ==================== 地域判断 ====================

    /**
     * 获取是否受 GDPR 约束
     */
    public static void logSubjectToGdpr(Context context) {
        Bundle params = buildGeoBundle(context);
        AdEvents.dispatchEvent("adsdk_get_is_subject_to_gdpr", params);
    }

    // ==================== 弹窗显示 ====================

    /**
     * 尝试显示GDPR同意框
     */
    public static void logShow(Context context, boolean force, boolean canShow, String error) {
        Bundle params = buildGeoBundle(context);
        params.putBoolean("force", force);
        params.putBoolean("canShow", canShow);
        if (!canShow) {
            // A refused show always records an error. A null or empty reason is replaced by the
            // literal "canShow=false".
            putTruncatedString(params, "error", TextUtils.isEmpty(error) ? "canShow=false" : error);
        }
        AdEvents.dispatchEvent("adsdk_gdpr_show", params);
    }

    /**
     * 真正展示GDPR同意框
     */
    public static void logShowing(Context context, boolean force, boolean canShow) {
        Bundle params = buildGeoBundle(context);
        params.putBoolean("force", force);
        params.putBoolean("canShow", canShow);
        AdEvents.dispatchEvent("adsdk_gdpr_showing", params);
    }

    /**
     * GDPR弹窗关闭
     */
    public static void logDismiss(Context context, boolean force, int consentState, String error) {
        Bundle params = buildGeoBundle(context);
        params.putBoolean("force", force);
        params.putInt("gdprConsentState", consentState);
        putTruncatedString(params, "error", error);
        AdEvents.dispatchEvent("adsdk_gdpr_dismiss", params);
    }

    // ==================== CMP相关事件 ====================

    /**
     * 展示CMP隐私条款界面
     */
    public static void logCmpShowPrivacy(Context context, boolean force, int cmpInType) {
        Bundle params = buildBaseBundle(context, force);
        params.putInt("cmpInType", cmpInType);
        // cmpConsentState is fixed at 0 for screen-view, accept and navigation events. Only the
        // change and save events pass a real state.
        params.putInt("cmpConsentState", 0);
        AdEvents.dispatchEvent("adsdk_gdpr_cmp_show_privacy", params);
    }

    /**
     * 点击更多详情
     */
    public static void logCmpPrivacyMore(Context context, boolean force) {
        Bundle params = buildBaseBundle(context, force);
        params.putInt("cmpConsentState", 0);
        AdEvents.dispatchEvent("adsdk_gdpr_cmp_privacy_more", params);
    }

    /**
     * 点击接受所有
     */
    public static void logCmpPrivacyAccept(Context context, boolean force) {
        Bundle params = buildBaseBundle(context, force);
        // Accept-all sends gdprConsentState 3 while cmpConsentState stays 0.
        params.putInt("gdprConsentState", 3);
        params.putInt("cmpConsentState", 0);
        AdEvents.dispatchEvent("adsdk_gdpr_cmp_privacy_accept", params);
    }

    /**
     * 打开CMP选项界面
     */
    public static void logCmpShowOption(Context context, boolean force) {
        Bundle params = buildBaseBundle(context, force);
        params.putInt("cmpConsentState", 0);
        AdEvents.dispatchEvent("adsdk_gdpr_cmp_show_option", params);
    }

    /**
     * 用户修改consentState
     */
    public static void logCmpChangeConsentState(Context context, boolean force, int consentState) {
        Bundle params = buildBaseBundle(context, force);
        params.putInt("cmpConsentState", consentState);
        AdEvents.dispatchEvent("adsdk_gdpr_cmp_change_consent_state", params);
    }

    /**
     * 选项界面点击返回
     * 参数：gdpr通用参数，cmpConsentState
     */
    public static void logCmpOptionBack(Context context, boolean force) {
        Bundle params = buildBaseBundle(context, force);
        params.putInt("cmpConsentState", 0);
        AdEvents.dispatchEvent("adsdk_gdpr_cmp_option_back", params);
    }

    /**
     * 选项界面保存并关闭
     * 参数：gdpr通用参数，cmpConsentState，gdprConsentState
     */
    public static void logCmpOptionSave(Context context, boolean force, int consentState) {
        Bundle params = buildBaseBundle(context, force);
        params.putInt("cmpConsentState", consentState);
        // Saving records the chosen state under both the CMP key and the GDPR key.
        params.putInt("gdprConsentState", consentState);
        AdEvents.dispatchEvent("adsdk_gdpr_cmp_option_save", params);
    }

    // ==================== 辅助方法 ====================

    public static Bundle buildBaseBundle(Context context, boolean force) {
        // The builders nest: base is geo plus force, and geo is platform plus consent codes. So
        // every event carries platform, tag and NetworkState.
        Bundle params = buildGeoBundle(context);
        params.putBoolean("force", force);
        return params;
    }

    public static Bundle buildGeoBundle(Context context) {
        Bundle params = buildPlatformBundle(context);
        params.putInt("umpGeoState", GdprConsentManager.INSTANCE.getUmpStatusCode());
        params.putInt("maxGeoState", GdprConsentManager.INSTANCE.getCmpStatusCode(context));
        params.putInt("cmpGeoState", GdprConsentManager.INSTANCE.getRegionCode());
        params.putInt("geoConsent", getGeoConsent2());
        String cmpTool = getCmpToolName();
        // The gdprTool key is left out entirely when the consent source is neither "ump" nor
        // "cmp".
        if (!TextUtils.isEmpty(cmpTool)) {
            params.putString("gdprTool", cmpTool);
        }
        params.putString("isSubjectToGDPR", getGdprSupportState());

        return params;
    }

    public static Bundle buildPlatformBundle(Context context) {
        Bundle params = new Bundle();
        params.putString("platform", getPlatformName(context));
        long startTime = GdprConsentManager.INSTANCE.getStartTimeMillis();
        // The consent manager's start time is sent as "tag". All events built while that value
        // stays unchanged therefore share the same tag.
        params.putLong("tag", startTime);
        params.putInt("NetworkState", AppUtils.getNetworkState(context));
        return params;
    }

    public static String getPlatformName(Context context) {
        try {
            String platform = OxAdSdkManager.getInstance().getMediationPlatform(context);
            // Any platform other than exactly "admob", including null, maps to "Max". Any
            // exception while reading it also gives "Max".
            return "admob".equals(platform) ? "Admob" : "Max";
        } catch (Throwable exception) {
            return "Max";
        }
    }

    public static int getGeoConsent2() {
        try {
            // Returns 0 before the config manager is initialised or if reading throws, so building
            // an event never fails here.
            if (!OxAdConfigManager.isInitialized()) {
                return 0;
            }
            return OxAdConfigManager.getInstance().getGeoConsent();
        } catch (Throwable t) {
            return 0;
        }
    }

    public static String getCmpToolName() {
        String source = GdprConsentManager.INSTANCE.getConsentSource();
        // The comparison is case-sensitive: a source of "UMP" or "CMP" returns null, and gdprTool
        // is then left out.
        if ("ump".equals(source)) {
            return "UMP";
        } else if ("cmp".equals(source)) {
            return "CMP";
        } else {
            return null;
        }
    }

    public static String getGdprSupportState() {
        int region = GdprConsentManager.INSTANCE.getRegion();
        // Region 1 gives GDPR_Support, 2 gives GDPR_NoSupport, and any other code, such as 0,
        // gives "Unknown".
        if (region == 1) {
            return "GDPR_Support";
        } else if (region == 2) {
            return "GDPR_NoSupport";
        } else {
            return "Unknown";
        }
    }

    public static void putTruncatedString(Bundle params, String key, String value) {
        if (value == null) return;
        // Keeps the first 100 characters. A 250-character message is sent as its first 100.
        if (value.length() > 100) {
            value = value.substring(0, 100);
        }
        params.putString(key, value);
    }
}
