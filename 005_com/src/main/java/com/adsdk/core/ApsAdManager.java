/*
 * Wraps the APS SDK for bidding alongside a mediation layer: initAps registers the app,
 * isFormatAvailable checks configuration, and each load method requests one ad format. Every load
 * method first goes through waitForInit, which either answers at once or checks registration one
 * more time on the main thread after 100 ms. Only on success does a load method build a
 * DTBAdRequest, whose result reaches the caller's AdLoadListener through a per-format callback
 * class. App IDs, slot IDs and the interstitial type all come from AdSdkConfig for the given
 * mediation. Registration, debug setup and the load paths catch NoClassDefFoundError, so an app
 * built without the APS library only logs.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdkUtils;

public abstract class ApsAdManager {

    /**
     * Receives the outcome of waitForInit; true means AdRegistration reported itself initialized
     * when it was checked.
     */
    public interface InitListener {
        void onInitResult(boolean success);
    }

    /**
     * Registers the app with APS for the given mediation, and returns without doing anything when
     * no APS app ID is configured.
     */
    public static void initAps(Context context, Mediation mediation) {

        final String appId = AdSdkConfig.instance.getApsAppId(mediation);

        if (appId == null || appId.isEmpty()) {
            return;
        }

        // Registration is posted to the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            try {

                DTBAdNetwork adNetwork;
                // Tells APS which mediation layer consumes its bids; every mediation other than
                // MAX and ADMOB is reported as OTHER.
                switch (mediation) {
                    case MAX:
                        adNetwork = DTBAdNetwork.MAX;
                        break;
                    case ADMOB:
                        adNetwork = DTBAdNetwork.ADMOB;
                        break;
                    default:
                        adNetwork = DTBAdNetwork.OTHER;
                        break;
                }

                // getInstance performs the registration with the app ID and context; the network
                // info and MRAID settings below are applied afterwards in the same main-thread
                // task.
                AdRegistration.getInstance(appId, context);
                AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(adNetwork));
                // Declares MRAID 1.0 through 3.0 support and selects the CUSTOM MRAID policy.
                AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0", "3.0" });
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
            } catch (NoClassDefFoundError e) {
                // A missing APS library surfaces as NoClassDefFoundError inside the posted task;
                // it is logged and the rest of registration is skipped.
                Logger.log(" Adapter ", e.getMessage());
            }
        });
    }

    /**
     * Logging and test mode always follow the same flag, so test mode cannot be enabled without
     * verbose APS logging.
     */
    public static void setDebug(boolean isDebug) {
        try {
            AdRegistration.enableLogging(isDebug);
            AdRegistration.enableTesting(isDebug);
        } catch (NoClassDefFoundError e) {
            Logger.log(" Adapter ", e.getMessage());
        }
    }


    /**
     * Reports whether APS can be used for a format under the given mediation. For example, an
     * interstitial with priority 0 is rejected before the IDs are looked at. Banner, MREC and
     * rewarded only need a non-empty app ID and a non-empty slot ID for that format.
     */
    public static boolean isFormatAvailable(Mediation mediation, AdFormat format) {
        if (format == AdFormat.INTERSTITIAL) {
            int apsInterstitialType = AdSdkConfig.instance.getApsPriority(mediation);
            // Only interstitial types 1 and 2 are supported
            if (apsInterstitialType != 1
                 && apsInterstitialType != 2) {
                return false;
            }
        }
        return !TextUtils.isEmpty(AdSdkConfig.instance.getApsAppId(mediation))
                && !TextUtils.isEmpty(AdSdkConfig.instance.getApsSlotId(mediation, format));
    }

    /**
     * onSuccess receives the raw DTBAdResponse; onFailure receives the APS AdError, or null when
     * initialization did not complete.
     */
    public interface AdLoadListener {
        void onSuccess(Object adData);
        void onFailure(Object error);
    }

    /**
     * Requests an APS banner bid; the size comes from the MAX format definitions and the slot ID
     * comes from AdSdkConfig.
     */
    public static void loadBannerAd(Mediation mediation, AdLoadListener listener) {
        try {
            ApsAdManager.waitForInit((success) -> {

                if (success) {
                    // --- 1. Determine banner size: leaderboard on tablets, banner otherwise ---
                    AppLovinSdkUtils.Size adSize = (AppLovinSdkUtils.isTablet(AdSdkConfig.context)
                            ? MaxAdFormat.LEADER
                            : MaxAdFormat.BANNER).getSize();

                    // --- 2. APS ad size ---
                    DTBAdSize apsBannerSize = new DTBAdSize(
                            adSize.getWidth(),
                            adSize.getHeight(),
                            AdSdkConfig.instance.getApsSlotId(mediation, AdFormat.BANNER)
                    );

                    // --- 3. Create the APS ad request ---
                    DTBAdRequest loader = new DTBAdRequest();
                    loader.setSizes(apsBannerSize);

                    // --- 4. Start APS loadAd call ---
                    loader.loadAd(new ApsBannerCallback(listener));
                } else {
                    // Initialization was not reported in time, so the caller gets a failure with a
                    // null error instead of an AdError.
                    if (listener != null) {
                        listener.onFailure(null);
                    }
                }
            });
        } catch (NoClassDefFoundError e) {
            Logger.log(" Adapter ", e.getMessage());
        }
    }


    /**
     * Same flow as loadBannerAd, but it always uses the MAX MREC size and the MREC slot ID and
     * reports through ApsMrecCallback.
     */
    public static void loadMrecAd(Mediation mediation, AdLoadListener listener) {
        try {
            ApsAdManager.waitForInit((success) -> {

                if (success) {
                    // --- 1. Determine MREC size ---
                    AppLovinSdkUtils.Size adSize = MaxAdFormat.MREC.getSize();

                    // --- 2. APS ad size ---
                    DTBAdSize apsBannerSize = new DTBAdSize(
                            adSize.getWidth(),
                            adSize.getHeight(),
                            AdSdkConfig.instance.getApsSlotId(mediation, AdFormat.MREC)
                    );

                    // --- 3. Create the APS ad request ---
                    DTBAdRequest loader = new DTBAdRequest();
                    loader.setSizes(apsBannerSize);

                    // --- 4. Start APS loadAd call ---
                    loader.loadAd(new ApsMrecCallback(listener));
                } else {
                    if (listener != null) {
                        listener.onFailure(null);
                    }
                }
            });
        } catch (NoClassDefFoundError e) {
            Logger.log(" Adapter ", e.getMessage());
        }
    }



    /**
     * Requests an APS interstitial whose kind depends on the configured APS priority for this
     * mediation; both kinds use the interstitial slot ID.
     */
    public static void loadInterstitialAd(Mediation mediation, AdLoadListener listener) {
        try {
            ApsAdManager.waitForInit((success) -> {

                if (success) {

                    // --- 1. Determine interstitial type ---
                    DTBAdSize apsAd;
                    int type = AdSdkConfig.instance.getApsPriority(mediation);
                    // 1: display interstitial, 2: video interstitial
                    if (type == 1) {
                        apsAd = new DTBAdSize.DTBInterstitialAdSize(AdSdkConfig.instance.getApsSlotId(mediation, AdFormat.INTERSTITIAL));
                    } else if (type == 2) {
                        // Video interstitials are requested with a fixed 320 by 480 player size,
                        // the same size loadRewardedAd uses.
                        int width = 320;
                        int height = 480;
                        apsAd = new DTBAdSize.DTBVideo(width, height, AdSdkConfig.instance.getApsSlotId(mediation, AdFormat.INTERSTITIAL));
                    } else {
                        Log.wtf("ApsAdManager", "Aps interstitial type not found");
                        return;
                    }

                    // --- 2. Create APS interstitial ad request ---
                    DTBAdRequest loader = new DTBAdRequest();
                    loader.setSizes(apsAd);

                    // --- 3. Start APS loadAd to fetch interstitial ---
                    loader.loadAd(new ApsInterstitialCallback(listener));
                } else {
                    if (listener != null) {
                        listener.onFailure(null);
                    }
                }
            });
        } catch (NoClassDefFoundError e) {
            Logger.log(" Adapter ", e.getMessage());
        }
    }


    /**
     * Rewarded ads are always requested as APS video at a fixed 320 by 480 with the REWARDED slot
     * ID; the priority setting is not consulted.
     */
    public static void loadRewardedAd(Mediation mediation, AdLoadListener listener) {
        try {
            ApsAdManager.waitForInit((success) -> {

                if (success) {
                    // --- 1. APS rewarded ad definition (video type) ---
                    int width = 320;
                    int height = 480;

                    DTBAdRequest adRequest = new DTBAdRequest();
                    DTBAdSize apsAdSize = new DTBAdSize.DTBVideo(width, height, AdSdkConfig.instance.getApsSlotId(mediation, AdFormat.REWARDED));
                    adRequest.setSizes(apsAdSize);

                    // --- 2. Start APS loadAd to fetch rewarded ad ---
                    adRequest.loadAd(new ApsRewardedCallback(listener));
                } else {
                    if (listener != null) {
                        listener.onFailure(null);
                    }
                }
            });
        } catch (NoClassDefFoundError e) {
            Logger.log(" Adapter ", e.getMessage());
        }
    }


    /**
     * In the normal path the listener is called once. If APS is already initialized, the call is
     * synchronous on the caller's thread; otherwise it runs on the main thread about 100 ms later
     * with whatever isInitialized returns then. There is no further retry, so an initialization
     * that takes longer yields false and the load methods report failure.
     */
    public static void waitForInit(InitListener listener) {

        try {

            // If registration is already initialized, report success immediately
            if (AdRegistration.isInitialized()) {
                // Returning here keeps the delayed check from also being posted, so the listener
                // is not called twice.
                listener.onInitResult(true);
                return;
            }

            // Otherwise report the initialization state once after a short delay
            Handler handler = new Handler(Looper.getMainLooper());
            // isInitialized is read inside the task, so the reported value reflects the state when
            // the delayed task runs, not when waitForInit was called.
            Runnable checkTask = () -> listener.onInitResult(AdRegistration.isInitialized());

            // Single check after 100 ms
            handler.postDelayed(checkTask, 100);
        } catch (NoClassDefFoundError e) {
            Logger.log(" Adapter ", e.getMessage());
        }
    }


}
