/*
 * Connects the SDK's platform interface to the Google Mobile Ads library as a lazily created
 * singleton. initialize stores the application context and queues the caller's listener. It then
 * either finds MobileAds already READY or starts MobileAds.initialize. Both paths set initialized,
 * call and clear the queued listeners, and hand the context to ConsentManager. Only the
 * asynchronous path also logs adapter details in debug mode and reports the elapsed time through
 * AdEvents. The remaining methods pass settings to MobileAds or to AppLovin privacy settings, or
 * read the consent dialog state from the held configuration.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.config.PrilaRenConfiguration;
import com.adsdk.android.ads.config.PrilaRenConfigurationImpl;
import com.adsdk.android.ads.util.AppUtils;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnAdInspectorClosedListener;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * The AdMobSdkImpl only supports internal interfaces.
 * It is the implementation class that the outermost call depends on and hides the SDK implementation details from the caller.
 *
 * AdMobSdkImpl 只支持内部接口 是最外层调用依赖的实现类 将SDK实现细节隐藏给调用者
 */
public class AdMobSdkImpl implements SdkPlatform {
    // singleton
    public volatile static AdMobSdkImpl instance;
    /**
     * Listeners waiting for initialization. initialize appends to this list, and both completion
     * paths call each entry and then empty the list, so a listener is notified once.
     */
    public final ArrayList<OnSdkInitializationListener> pendingListeners = new ArrayList<>();
    // Indicates whether SDK is initialized or not
    public volatile boolean initialized;
    public final PrilaRenConfigurationImpl sdkConfiguration = new PrilaRenConfigurationImpl();
    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the locked second check stops two threads from each creating one.
     */
    public static AdMobSdkImpl getInstance() {
        if (instance == null) {
            synchronized (AdMobSdkImpl.class) {
                if (instance == null) {
                    instance = new AdMobSdkImpl();
                }
            }
        }
        return instance;
    }
    /**
     * Set at the start of each initialization pass and read in the completion callback to compute
     * how long initialization took.
     */
    public long initStartTime=0;
    public boolean debugEnabled=false;
    public Context appContext;
    @Override
    public void initialize(Context context, final OnSdkInitializationListener onSdkInitializationListener) {

        appContext = context.getApplicationContext();

        // The early return needs both conditions. With a null listener, an already initialized SDK
        // goes through the initialization steps again.
        if (isSdkInitialed() && onSdkInitializationListener != null) {// has been initialized
            onSdkInitializationListener.onInitializationComplete();
            return;
        }
        String platform_name="AdMob";
        Log.i("OxAdSdk", getSdkVersion() + " (" + platform_name + ")" + " is initializing...");
        initStartTime=System.currentTimeMillis();

        // The flag is cleared before the status check, so isSdkInitialed reports false until one
        // of the completion paths sets it again.
        initialized = false;
        if (onSdkInitializationListener != null) {
            pendingListeners.add(onSdkInitializationListener);
        }
        try {
            // A missing status, a missing entry for the MobileAds key, or an exception leaves
            // state null or skips this block, so control falls through to MobileAds.initialize.
            InitializationStatus admobInitializationStatus = MobileAds.getInitializationStatus();
            AdapterStatus adapterStatus = admobInitializationStatus == null ? null
                    : admobInitializationStatus.getAdapterStatusMap().get("com.google.android.gms.ads.MobileAds");
            AdapterStatus.State state = adapterStatus == null ? null : adapterStatus.getInitializationState();

            if (AdapterStatus.State.READY == state) {
                initialized = true;// initialization completed
                Log.i("OxAdSdk", getSdkVersion() + " (" + platform_name + ")" + " initialization completed.");
                // pending listener
                for (OnSdkInitializationListener l : pendingListeners) {
                    if (l != null) {
                        l.onInitializationComplete();
                    }
                }
                pendingListeners.clear();
                // This fast path returns without reporting the init event through AdEvents, unlike
                // the callback below.
                ConsentManager.INSTANCE.setContext(context);
                return;
            }
        } catch (final Exception e) {
            // ignored
        }

        // Completion is handled in this callback after MobileAds finishes. The context it uses is
        // the one passed to initialize, not appContext.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                initialized = true;
                Log.i("OxAdSdk", getSdkVersion() + " (" + platform_name + ")" + " initialization completed.");
                // Adapter details are logged only if enableDebug(true) was called before
                // completion. Each line gives the adapter class name, description, latency and
                // state.
                if(debugEnabled){
                    Map<String, AdapterStatus> statusMap;
                    statusMap = status.getAdapterStatusMap();
                    final Iterator<String> iterator = statusMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        final String className = iterator.next();
                        final AdapterStatus adapterStatus = statusMap.get(className);
                        if (adapterStatus != null) {
                            Log.d("OxAdSdk", String.format("Adapter name: %s, Description: %s, Latency: %d, Sate: %s", className,
                                    adapterStatus.getDescription(), adapterStatus.getLatency(),
                                    adapterStatus.getInitializationState()));
                        }
                    }
                }

                // pending listener
                for (OnSdkInitializationListener l : pendingListeners) {
                    if (l != null) {
                        l.onInitializationComplete();
                    }
                }
                pendingListeners.clear();
                ConsentManager.INSTANCE.setContext(context);

                // Example: initStartTime 1000 ms and completion at 1450 ms give a duration of 450,
                // logged along with whether a WebView is installed.
                long duration=System.currentTimeMillis()-initStartTime;
                boolean is_web_view_installed= AppUtils.isWebViewInstalled(context);
                AdEvents.logInitSdk(duration,is_web_view_installed);
            }

        });
    }

    @Override
    public boolean isSdkInitialed() {
        return initialized;
    }

    @Override
    public void enableDebug(boolean enable) {
        debugEnabled=enable;
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        // The closed listener ignores the error, so a failure to open the inspector goes
        // unreported.
        MobileAds.openAdInspector(activity, new OnAdInspectorClosedListener() {
            @Override
            public void onAdInspectorClosed(AdInspectorError adInspectorError) {
                // Error will be non-null if there was an issue and the Ad Inspector was not
                // opened.
            }
        });

    }

    @Override
    public void setHasUserConsent(boolean hasUserConsent, Context context) {
        // Only AppLovin's consent flag is set, and the context argument is not used.
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @Override
    public PrilaRenConfigurationImpl getSdkConfiguration() {
        return sdkConfiguration;
    }

    @Override
    public void setMute(Context context, boolean muted) {
        // Any Throwable from the library is caught and logged as a warning, so a muting failure
        // does not reach the caller.
        try {
            MobileAds.setAppMuted(muted);
        } catch (Throwable t) {
            AdLog.warn("Admob setMute error : " + t.getMessage());
        }
    }

    @Override
    public boolean shouldShowConsentDialog() {
        // True only for the APPLIES state; any other state, or null, gives false.
        return getSdkConfiguration().getConsentDialogState() == PrilaRenConfiguration.ConsentDialogState.APPLIES;
    }
}
