package com.adsdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

/**
 * Manages initialization and configuration of a mediation platform SDK.
 * This interface acts as a bridge between the mediation SDK and the OX SDK.
 */
public interface MediationPlatform {

    /**
     * Initializes the mediation platform SDK.
     *
     * @param context     The application context.
     * @param appId       The application ID for the mediation platform.
     * @param initListener Listener for initialization status.
     */
    void initialize(Context context, String appId, OnSdkInitializationListener initListener);

    /**
     * Checks if the mediation platform is ready.
     *
     * @return {@code true} if the platform is ready, {@code false} otherwise.
     */
    boolean isReady();

    /**
     * Enables test mode for the mediation platform.
     *
     * @param enabled {@code true} to enable test mode, {@code false} to disable.
     */
    void setTestMode(boolean enabled);

    /**
     * 设置前台Activity
     * @param activity 当前前台Activity
     */
    void setActivity(Activity activity);

    /**
     * 设置用户隐私同意状态
     * @param hasConsent 是否同意
     * @param context 应用上下文（用于保存配置）
     */
    void setConsent(boolean hasConsent, Context context);

    /**
     * 设置年龄限制
     * @param context 应用上下文（用于保存配置）
     * @param isAgeRestricted 是否为年龄受限用户
     */
    void setAgeRestricted(Context context, boolean isAgeRestricted);

    /**
     * Get the configuration for the mediation platform.
     *
     * @return The configuration for the mediation platform.
     */
    PrilaRenConfigurationImpl getConfiguration();



    /**
     * Gets the current SDK version.
     *
     * @return SDK version string
     */
    default String getSdkVersion() {
        // Every implementation that does not override this reports the same fixed string, whatever
        // the underlying platform is. Override it when a platform needs to report its own version.
        return "PRILAREN-Game-Android 2.1-PR-AdmobLastCall-202609171300";
    }



    /**
     * Check if this SDK is available.
     *
     * @return true if SDK is available
     */
    boolean isAvailable();

    /**
     * Configure this SDK.
     *
     * @param context Application context
     *
     * @param position
     */
    default void configure(Context context, int position) {}

    /**
     * Configure with specific app ID.
     *
     * @param context Application context
     * @param appId   App ID for this SDK
     */
    default void configureWithId(Context context, String appId) {}

    /**
     * Configure with multiple IDs (for SDKs that require multiple IDs).
     *
     * @param context   Application context
     * @param appId     Primary app ID
     * @param publisherId Optional publisher ID
     */
    default void configureWithIds(Context context, String appId, String publisherId) {}


}
