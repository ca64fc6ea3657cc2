package com.adsdk.interstitial;

import android.app.Activity;
import android.content.Context;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;

/**
 * Ad SDK interface that provides core functionality for advertisement integration.
 * Defines the essential methods required for initializing and managing the ad SDK.
 */
public interface AdSdk {

    /**
     * Initializes the ad SDK with the application context and initialization listener.
     * 
     * @param context the application context
     * @param listener the listener to handle initialization results
     */
    void initialize(Context context, OnSdkInitializationListener listener);

    /**
     * Checks if the SDK has been successfully initialized and is ready for use.
     * 
     * @return true if the SDK is initialized, false otherwise
     */
    boolean isSdkInitialed();

    /**
     * Checks if a consent dialog should be shown to the user.
     * 
     * @return true if consent dialog should be displayed, false otherwise
     */
    boolean shouldShowConsentDialog();

    /**
     * Does nothing by default; the grade only takes effect in implementations that override this.
     */
    default void setGameLevel(Context context, int grade) {}

    /**
     * Returns the current version of the ad SDK.
     * 
     * @return the current SDK version string
     */
    default String getSdkVersion() {
        // This fixed constant is returned by every implementation that does not override this, so
        // change it here to change what they report.
        return "PRILAREN-Game-Android 2.0-MO-RVRewarded-202608031700";
    }

    /**
     * 是否打开SDK日志
     */
    void enableDebug(boolean debug);

    /**
     * Sets the user identifier for the current session.
     * 
     * @param context the application context
     * @param uid the user identifier to associate with the session
     */
    default void setUserId(Context context, String uid) {}
    
    /**
     * Shows the mediation debugger interface.
     * 
     * @param activity the activity context
     */
    void showMediationDebugger(Activity activity);

    /**
     * Sets the user consent status.
     * 
     * @param hasUserConsent true if the user has given consent, false otherwise
     * @param context the application context
     */
    void setHasUserConsent(boolean hasUserConsent, Context context);

    /**
     * Sets the mute state for ad audio.
     * 
     * @param context the application context
     * @param mute true to mute ads, false to allow audio
     */
    void setMute(Context context, boolean mute);

    /**
     * Sets an extra parameter for ads.
     * 
     * @param context the application context
     * @param requestId the key for the parameter
     * @param value the value of the parameter
     */
    default void setExtraParameter(Context context, String requestId, String value) {}

    /**
     * Gets the current SDK configuration.
     * 
     * @return the current SDK configuration implementation
     */
    PrilaRenConfigurationImpl getSdkConfiguration();
}
