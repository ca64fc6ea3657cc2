/*
 * Turns ad lifecycle callbacks, SDK start-up timings and custom app events into analytics bundles
 * and routes them to the event trackers. Most ad events start from buildAdBundle, which adds the
 * shared keys and device network codes. They are then posted to the IO handler and passed through
 * logEventIfAllowed, which checks the remote-configured event level. Accepted events go through
 * logFirebaseEvent, which drops banned ad formats, sends the bundle to Firebase, counts the event
 * and hands it to the dispatcher. Impression revenue skips the level check and goes to the
 * Discovery tracker. Custom events go to Firebase and Adjust through trackEventAll.
 */
package com.adsdk.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.EventType;
import com.adsdk.android.ads.events.OxAdjustEventTracker;
import com.adsdk.android.ads.events.OxDiscoveryEventTracker;
import com.adsdk.android.ads.events.OxFirebaseEventTracker;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stateless holder of static reporting helpers; it is abstract and has no instance members. Its
 * only shared state is outside the class: AdSdkConfig.context, the SDK init timestamp used as
 * Session_ID, remote config and the frequency SharedPreferences file.
 */
public abstract class AdEventReporter {

    /**
     * Records one MAX impression's revenue for LTV and then, unless its format is banned, logs it
     * to the Discovery tracker. Revenue is added to LtvCalculator before the ban check, so banned
     * formats still raise LTV but send no revenue event.
     */
    public static void reportMaxImpressionRevenue(MaxAd maxAd, String adPlacement, long requestTag, long sessionTag) {
        LtvCalculator.addRevenue(maxAd.getRevenue());
        if (isFormatBanned(maxAd.getFormat().getLabel())) {
            return;
        }
        double revenue = maxAd.getRevenue();
        // The country comes from the AppLovin SDK configuration for AdSdkConfig.context, so this
        // call needs the context to be set and AppLovin to be initialized.
        String countryCode = AppLovinSdk.getInstance(AdSdkConfig.context).getConfiguration().getCountryCode();
        String adUnitIdentifier = maxAd.getAdUnitId();
        String networkName = maxAd.getNetworkName();
        String networkPlacement = maxAd.getNetworkPlacement();
        String creativeIdentifier = maxAd.getCreativeId();
        String placement = maxAd.getPlacement();
        String adFormat = maxAd.getFormat().getLabel();

        // The player's game level from SharedPrefs goes into every revenue event as core_level.
        int coreLevel = SharedPrefs.getInstance().getGameLevel();

        Bundle params = new Bundle();
        params.putString("adUnitIdentifier", adUnitIdentifier);
        // Optional MAX fields are added only when they are non-empty, so a missing network name
        // leaves its key out of the bundle.
        if (!TextUtils.isEmpty(networkName)) {
            params.putString("networkName", networkName);
        }
        if (!TextUtils.isEmpty(networkPlacement)) {
            params.putString("networkPlacement", networkPlacement);
        }
        if (!TextUtils.isEmpty(creativeIdentifier)) {
            params.putString("creativeIdentifier", creativeIdentifier);
        }
        // The placement MAX reports wins; the caller's adPlacement is used only when MAX gives
        // null or an empty string.
        params.putString("placement", !TextUtils.isEmpty(placement) ? placement : adPlacement);
        params.putDouble("revenue", revenue);
        if (!TextUtils.isEmpty(adFormat)) {
            params.putString("adformat", adFormat);
        }
        if (!TextUtils.isEmpty(countryCode)) {
            params.putString("country", countryCode);
        }
        params.putInt("core_level", coreLevel);
        // Request_Tag ties this revenue to the load request, Ad_Tag to the shown ad, and
        // Session_ID, the SDK init timestamp, groups every event from one SDK start.
        params.putLong("Request_Tag", requestTag);
        params.putLong("Ad_Tag", sessionTag);
        params.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());
        OxDiscoveryEventTracker.getInstance().logMaxImpressionRevenue(params);
    }


    /**
     * Revenue path for the next-gen ads SDK, the counterpart of reportMaxImpressionRevenue.
     * Revenue arrives in micros and is stored that way in the bundle. Only the LTV sum gets a
     * converted amount.
     */
    public static void reportNextGenImpressionRevenue(String adUnitId,
                                                      AdFormat adFormat,
                                                      String networkName,
                                                      AdValue adValue,
                                                      String placement, long requestTag, long sessionTag) {
        // Converts micros to currency units before adding to LTV; for example 1,500 micros becomes
        // 1500 / 1E6 = 0.0015. As with MAX, this happens before the ban check.
        LtvCalculator.addRevenue(adValue.getValueMicros() / 1E6);

        // The format is matched by the AdFormat enum name, which isFormatBanned compares
        // case-insensitively.
        if (isFormatBanned(adFormat.name())) {
            return;
        }
        long valueMicros = adValue.getValueMicros();
        // The precision is sent as the enum ordinal, so its number depends on the declaration
        // order of the precision enum. It is then sent as a string.
        int precisionType = adValue.getPrecisionType().ordinal();
        int coreLevel = SharedPrefs.getInstance().getGameLevel();

        Bundle params = new Bundle();
        // Unlike the MAX path, which puts a double, revenue here is a long in micros. This path
        // also uses the key NetworkName, not networkName, so downstream queries must handle both.
        params.putLong("revenue", valueMicros);
        if (!TextUtils.isEmpty(placement)) {
            params.putString("placement", placement);
        }
        params.putString("precisionType", String.valueOf(precisionType));
        if (!TextUtils.isEmpty(networkName)) {
            params.putString("NetworkName", networkName);
        }
        if (!TextUtils.isEmpty(adUnitId)) {
            params.putString("adUnitIdentifier", adUnitId);
        }
        if (!TextUtils.isEmpty(adFormat.name())) {
            params.putString("adformat", adFormat.name());
        }
        params.putInt("core_level", coreLevel);
        params.putLong("Request_Tag", requestTag);
        params.putLong("Ad_Tag", sessionTag);
        params.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());
        OxDiscoveryEventTracker.getInstance().logNextGenImpressionRevenue(params);
    }


    /**
     * Decides whether an event may be logged. Events EventConfig marks as always logged bypass
     * every check. Otherwise the remote event level works cumulatively: level N allows events
     * listed for levels 1 through N. For example, at level 2 an event listed only under level 3 is
     * dropped. A level of 0, or a negative one, logs nothing beyond the always-logged set. Levels
     * above 3 act like 3.
     */
    public static void logEventIfAllowed(String eventName, Bundle bundle) {
        if (EventConfig.isAlwaysLogged(eventName)) {
            AdEventReporter.logFirebaseEvent(eventName, bundle);
            return;
        }

        int eventLevel = OxRemoteConfigHelper.getEventLevel();
        // Level 0 turns off every configurable event; the early return also keeps the level lists
        // from being read.
        if (eventLevel == 0) return;

        if (eventLevel >= 1) {
            // A level with no entry in levelEvents is treated as empty, not as an error.
            List<String> list1 = EventConfig.levelEvents.get(1);
            if (list1 != null && list1.contains(eventName)) {
                AdEventReporter.logFirebaseEvent(eventName, bundle);
                return;
            }
        }

        if (eventLevel >= 2) {
            List<String> list2 = EventConfig.levelEvents.get(2);
            if (list2 != null && list2.contains(eventName)) {
                AdEventReporter.logFirebaseEvent(eventName, bundle);
                return;
            }
        }

        if (eventLevel >= 3) {
            List<String> list3 = EventConfig.levelEvents.get(3);
            if (list3 != null && list3.contains(eventName)) {
                AdEventReporter.logFirebaseEvent(eventName, bundle);
                return;
            }
        }
    }

    /**
     * Sends an approved event. A bundle whose ad format is banned is dropped before any tracker
     * sees it. Otherwise it goes to Firebase with user properties, then to the frequency counter
     * and the dispatcher. Because the ban check is inside, always-logged events are filtered by
     * format too.
     */
    public static void logFirebaseEvent(String eventName, Bundle bundle) {
        if (isBundleFormatBanned(bundle)) return;
        OxFirebaseEventTracker.getInstance().logEventWithUserProperties(eventName, bundle);
        logToAllTrackers(eventName, bundle);
    }

    /**
     * Counts the event, but only if it is in the counted set, and then forwards it to
     * AdEventDispatcher. Calling this directly skips Firebase and the ban check.
     */
    public static void logToAllTrackers(String eventName, Bundle bundle) {
        AdEventReporter.incrementEventFrequency(eventName);
        AdEventDispatcher.INSTANCE.trackEvent(eventName, bundle);
    }

    /**
     * Reads the format from a bundle and applies isFormatBanned. It looks under "AdFormat" first,
     * the key buildAdBundle writes, then under "adformat", the key the revenue bundles use. A null
     * bundle or one with neither key counts as not banned.
     */
    public static boolean isBundleFormatBanned(Bundle bundle) {
        if (bundle == null) return false;
        String adFormat = bundle.getString("AdFormat");
        if (TextUtils.isEmpty(adFormat)) {
            adFormat = bundle.getString("adformat");
        }
        return AdEventReporter.isFormatBanned(adFormat);
    }

    /**
     * Maps a format string to a ban check in remote config. Matching ignores case and accepts both
     * AdFormat enum names and MAX labels. Leader boards share the banner check. Each group passes
     * a different power of two (1, 2, 4, 8) to isEventsBanned. Null, empty or unknown formats,
     * such as native, are never banned.
     */
    public static boolean isFormatBanned(String adFormat) {
        if (TextUtils.isEmpty(adFormat)) {
            return false;
        }

        if (AdFormat.BANNER.name().equalsIgnoreCase(adFormat)
                || MaxAdFormat.BANNER.getLabel().equalsIgnoreCase(adFormat)
                || MaxAdFormat.LEADER.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(1);
        }

        if (AdFormat.MREC.name().equalsIgnoreCase(adFormat)
                || MaxAdFormat.MREC.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(2);
        }

        if (AdFormat.INTERSTITIAL.name().equalsIgnoreCase(adFormat)
                || MaxAdFormat.INTERSTITIAL.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(4);
        }

        if (AdFormat.REWARDED.name().equalsIgnoreCase(adFormat)
                || MaxAdFormat.REWARDED.getLabel().equalsIgnoreCase(adFormat)) {
            return OxRemoteConfigHelper.isEventsBanned(8);
        }
        return false;
    }

    /**
     * Caps a value at its first 99 characters, so a 150-character error message keeps 99. Shorter
     * strings and null are returned unchanged. The error-reporting methods use it on their Error
     * values.
     */
    public static String truncateParam(String param) {
        if (param != null && param.length() > 99) {
            return param.substring(0, 99);
        }
        return param;
    }


    /**
     * Builds the keys most ad events share: format name, unit id, request tag, Session_ID and, if
     * given, placement. When AdSdkConfig.context is set it also adds app version and network
     * codes. Without a context those three keys are omitted and nothing is thrown.
     */
    public static Bundle buildAdBundle(AdFormat adFormat,
                                       String adUnitId,
                                       String placement,
                                       long requestTag) {
        Bundle bundle = new Bundle();
        bundle.putString("AdFormat", adFormat.name());
        bundle.putString("AdUnitId", adUnitId);
        bundle.putLong("Request_Tag", requestTag);
        bundle.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());
        // Placement is optional; a null placement leaves out the key and does not store a null.
        if (placement != null) {
            bundle.putString("Placement", placement);
        }

        Context context = AdSdkConfig.context;
        if (context != null) {
            // These calls query PackageManager and ConnectivityManager and may check for a VPN.
            // The report methods call this inside their IO-handler tasks, not on the calling
            // thread.
            String versionName = getAppVersionName(context);
            int connectionCode = getConnectionCode(context);
            int netState = getNetworkConnectedState(context);
            // The version may be null if the package lookup fails; the key is still written, with
            // a null value.
            bundle.putString("Version", versionName);
            bundle.putInt("NetworkType", connectionCode);
            bundle.putInt("NetworkState", netState);
        }

        return bundle;
    }

    /**
     * Reports how long SDK start-up took, with attribution channel and campaign and the days since
     * install. It passes through the normal level check under the name Init_Sdk. A missing
     * channel, campaign or context simply leaves that key out.
     */
    public static void reportInitSdk(long duration) {
        Bundle params=new Bundle();
        String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        if (channel!=null)
            params.putString("Channel",channel);
        String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (campaign!=null)
            params.putString("Campaign",campaign);
        Context context = AdSdkConfig.context;
        if (context!=null) {
            // Install_Days is only computed when a context exists, since InstallTracker needs one.
            long installDays = InstallTracker.getInstallDays(context);
            params.putLong("Install_Days", installDays);
        }
        params.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());
        params.putLong("initSdkDuration", duration);
        logEventIfAllowed("Init_Sdk", params);
    }

    /**
     * Same bundle as reportInitSdk, logged as Init_NextGen for the next-gen SDK start-up. Unlike
     * the ad reports, it runs on the caller's thread.
     */
    public static void reportInitNextGen(long duration) {

        Bundle params=new Bundle();
        String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        if (channel!=null)
            params.putString("Channel",channel);
        String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (campaign!=null)
            params.putString("Campaign",campaign);
        Context context = AdSdkConfig.context;
        if (context!=null) {
            long installDays = InstallTracker.getInstallDays(context);
            params.putLong("Install_Days", installDays);
        }
        params.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());
        params.putLong("initSdkDuration", duration);
        logEventIfAllowed("Init_NextGen", params);
    }

    /**
     * Reports a failure to work out install days. The message is added only when it is non-empty,
     * so the event may carry only Session_ID.
     */
    public static void reportInstallDayError(String errorMsg) {

        Bundle params=new Bundle();
        if (!TextUtils.isEmpty(errorMsg))
            params.putString("Error",errorMsg);
        params.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());
        logEventIfAllowed("Ad_Get_Install_Day_Error", params);
    }


    /*
     * Ad Requests Tracking
     */
    public static void reportAdRequestIdle(AdFormat adFormat, String adUnitId, String placement, long sessionTag) {
        // Shortcut for a request made while no ad is loading. It sends -1 as the request number,
        // IDLE as the load status and false for reload. Note that sessionTag fills the requestTag
        // slot here.
        reportAdRequest(adFormat, adUnitId, placement, -1,sessionTag, DisplayState.IDLE.name(),false);
    }

    /**
     * Reports a load request with attribution and install age. The whole build runs later on the
     * IO handler, so the caller's thread does no PackageManager or network queries. Events from
     * one thread keep their order only as far as the handler runs tasks in order.
     */
    public static void reportAdRequest(AdFormat adFormat, String adUnitId, String placement,
                                       int requestNumber, long requestTag, String loadStatus, boolean isReload) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);

            String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
            if (channel!=null)
                params.putString("Channel",channel);
            params.putInt("RequestNumber", requestNumber);

            String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
            if (campaign!=null)
                params.putString("Campaign", campaign);

            // String.valueOf turns a null status into the text "null", so the key is always
            // present; isReload is also stored as text, not as a boolean.
            params.putString("loadStatus", String.valueOf(loadStatus));
            params.putString("isReload", String.valueOf(isReload));

            Context context = AdSdkConfig.context;
            if (context!=null) {
                long installDays = InstallTracker.getInstallDays(context);
                params.putLong("Install_Days", installDays);
            }
            logEventIfAllowed("Ad_Request", params);
        });
    }

    /**
     * Adapter-level request, built like reportAdRequest but without load status, reload flag or
     * install days.
     */
    public static void reportAdAdapterRequest(AdFormat adFormat, String adUnitId, String placement,
                                              int requestNumber, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);

            String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
            if (channel!=null)
                params.putString("Channel",channel);
            params.putInt("RequestNumber", requestNumber);

            String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
            if (campaign!=null)
                params.putString("Campaign", campaign);
            logEventIfAllowed("Ad_Adapter_Request", params);
        });

    }

    /**
     * Same event name as reportAdAdapterRequest, Ad_Adapter_Request, with the floor price and jump
     * height added. Analysis can tell the two apart only by whether these keys are present.
     */
    public static void reportAdAdapterRequestWithFloor(AdFormat adFormat, String adUnitId, String placement, int requestNumber, long requestTag,
                                                       String floorPrice, float jumpHeightPercent) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);

            String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
            if (channel!=null)
                params.putString("Channel",channel);
            params.putInt("RequestNumber", requestNumber);

            String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
            if (campaign!=null)
                params.putString("Campaign", campaign);

            if (floorPrice != null) {
                params.putString("floorPrice", floorPrice);
            }
            // The float is stored as text, so 0.25f becomes "0.25"; the floor price keeps the
            // caller's own formatting.
            params.putString("jumpHeightPer", String.valueOf(jumpHeightPercent));
            logEventIfAllowed("Ad_Adapter_Request", params);
        });
    }


    /**
     * Logs a callback that stopped before finishing. The log tag goes under ListenerInterrupt and
     * the adapter id under event_name, as these keys stand.
     */
    public static void reportListenerInterrupt(AdFormat adFormat, String adUnitId, String placement,
                                               String adAdapterId,
                                               String logTag,
                                               long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            params.putString("ListenerInterrupt", logTag);
            params.putString("event_name", adAdapterId);
            logEventIfAllowed("Listener_Interrupt", params);
        });
    }

    /*
     * APS
     */
    public static void reportApsRequest(AdFormat adFormat, String adUnitId, String placement, long requestTag) {
        // Marks the start of an APS bid request; it carries only the common ad keys.
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            logEventIfAllowed("Aps_Request", params);
        });
    }

    /**
     * Reports the end of an APS request. The duration is always stored as FailedDuration, whether
     * the status shows success or failure. A non-null reason is cut to 99 characters before it
     * goes under Error.
     */
    public static void reportApsFinish(AdFormat adFormat, String adUnitId, String placement, String failedReason,
                                       long duration, String status, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (failedReason != null) {
                params.putString("Error", truncateParam(failedReason));
            }
            if (status != null) {
                params.putString("ad_status", status);
            }
            params.putLong("FailedDuration", duration);
            logEventIfAllowed("Aps_Finish", params);
        });
    }

    /**
     * Reports removal of expired ads from a cache, with cache size before removal and number
     * removed. Both ints are widened to long in the bundle.
     */
    public static void reportDeleteExpireAd(AdFormat adFormat, String adUnitId, String placement, long requestTag,
                                            int cacheSize, int deleteSize) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            params.putLong("Cache_Size", cacheSize);
            params.putLong("Delete_Size", deleteSize);
            logEventIfAllowed("Delete_Expire_Ad", params);
        });
    }


    /**
     * Reports one cached ad being replaced by another, comparing the old and new unit ids and
     * revenue. It builds its own bundle and does not use buildAdBundle, so no Placement, AdUnitId,
     * Version or network keys are sent.
     */
    public static void reportDeleteReplaceAd(AdFormat adFormat, String oldAdUnitId, String newAdUnitId,
                                             double oldAdRevenue, double newAdRevenue,
                                             long requestTag, String cacheModelName, int cacheSize) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = new Bundle();
            params.putString("AdFormat", adFormat.name());
            params.putString("cache_model", cacheModelName);
            params.putLong("Request_Tag", requestTag);
            params.putString("old_id", oldAdUnitId);
            params.putDouble("old_value", oldAdRevenue);
            params.putString("new_id", newAdUnitId);
            params.putDouble("new_value", newAdRevenue);
            params.putInt("cache_ad_size", cacheSize);
            params.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());
            logEventIfAllowed("Delete_Replace_Ad", params);
        });
    }


    /*
     * Ad Loaded Tracking
     */
    public static void reportAdLoaded(AdFormat adFormat,
                                      String adUnitId,
                                      String placement,
                                      long costTimeSinceEnterScene,
                                      String adSize,
                                      String networkName,
                                      String waterfallName,
                                      int responseSignalsNum,
                                      long networkLatencyMs,
                                      String waterfallCreativeId,
                                      double maxAdRevenue,
                                      long requestTag) {
        // Reports a completed load. Negative signal counts or latencies are treated as unknown and
        // left out, so 0 is reported but -1 is not. Revenue is always written, even when zero.
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            params.putLong("LoadedDuration", costTimeSinceEnterScene);

            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            logEventIfAllowed("Ad_Loaded", params);
        });
    }


    /**
     * Adapter load with the floor price that was in force. It logs the same Ad_Adapter_Loaded name
     * as reportAdAdapterLoadedNoFloor; only the floorPrice key tells them apart.
     */
    public static void reportAdAdapterLoaded(AdFormat adFormat,
                                             String adUnitId,
                                             String placement,
                                             long costTimeSinceEnterScene,
                                             String adSize,
                                             String networkName,
                                             String waterfallName,
                                             int responseSignalsNum,
                                             long networkLatencyMs,
                                             String waterfallCreativeId,
                                             double maxAdRevenue,
                                             long requestTag,
                                             String floorPrice) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            params.putLong("LoadedDuration", costTimeSinceEnterScene);

            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            if (floorPrice != null) {
                params.putString("floorPrice", floorPrice);
            }
            params.putDouble("Revenue", maxAdRevenue);
            logEventIfAllowed("Ad_Adapter_Loaded", params);
        });
    }


    /**
     * Adapter load without a floor price; otherwise the same as reportAdAdapterLoaded.
     */
    public static void reportAdAdapterLoadedNoFloor(AdFormat adFormat,
                                                    String adUnitId,
                                                    String placement,
                                                    long costTimeSinceEnterScene,
                                                    String adSize,
                                                    String networkName,
                                                    String waterfallName,
                                                    int responseSignalsNum,
                                                    long networkLatencyMs,
                                                    String waterfallCreativeId,
                                                    double maxAdRevenue,
                                                    long requestTag
    ) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            params.putLong("LoadedDuration", costTimeSinceEnterScene);

            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            logEventIfAllowed("Ad_Adapter_Loaded", params);
        });
    }


    /**
     * Reports a refreshed ad, for example an auto-refreshing banner, with the same fields as a
     * load but logged as Ad_Adapter_Refresh.
     */
    public static void reportAdAdapterRefresh(AdFormat adFormat,
                                              String adUnitId,
                                              String placement,
                                              long costTimeSinceEnterScene,
                                              String adSize,
                                              String networkName,
                                              String waterfallName,
                                              int responseSignalsNum,
                                              long networkLatencyMs,
                                              String waterfallCreativeId,
                                              double maxAdRevenue,
                                              long requestTag
    ) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            params.putLong("LoadedDuration", costTimeSinceEnterScene);

            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            logEventIfAllowed("Ad_Adapter_Refresh", params);
        });
    }

    /*
     * Ad Failure Tracking
     */
    public static void reportAdAdapterFailed(AdFormat adFormat, String adUnitId, String placement,
                                             String error, long duration, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (error != null) {
                params.putString("Error", truncateParam(error));
            }
            params.putLong("FailedDuration", duration);
            logEventIfAllowed("Ad_Adapter_Failed", params);
        });
    }

    /**
     * Failure of a refresh load; it has the same fields as reportAdAdapterFailed but is logged as
     * Ad_Adapter_Refresh_Failed.
     */
    public static void reportAdRefreshFailed(AdFormat adFormat, String adUnitId, String placement,
                                             String error, long duration, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (error != null) {
                params.putString("Error", truncateParam(error));
            }
            params.putLong("FailedDuration", duration);
            logEventIfAllowed("Ad_Adapter_Refresh_Failed", params);
        });
    }

    /**
     * Top-level load failure, as opposed to a single adapter's failure, logged as Ad_Failed.
     */
    public static void reportAdFailed(AdFormat adFormat, String adUnitId, String placement,
                                      String error, long duration, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (error != null) {
                params.putString("Error", truncateParam(error));
            }
            params.putLong("FailedDuration", duration);
            logEventIfAllowed("Ad_Failed", params);
        });
    }


    /**
     * Reports a show attempt and why it might not show. The keys keep their odd names: errorMsg is
     * stored under ad_status and networkName under pre_ad_error_code. Null checks decide which
     * keys go in, so empty strings still create keys. filterReason alone is skipped when empty.
     */
    public static void reportAdShow(AdFormat adFormat,
                                    String adUnitId,
                                    String placement,
                                    String limitation,
                                    String errorMsg,
                                    String networkName,
                                    boolean isLoadFailRetry,
                                    long duration,
                                    boolean isReady,
                                    long requestTag,
                                    String filterReason) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle bundle = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (limitation != null) {
                bundle.putString("Limitation", limitation);
            }
            if (errorMsg != null) {
                bundle.putString("ad_status", errorMsg);
            }
            if (networkName != null) {
                bundle.putString("pre_ad_error_code", networkName);
            }
            if (!TextUtils.isEmpty(filterReason)) {
                bundle.putString("ErrorCode", filterReason);
            }
            bundle.putBoolean("is_load_fail_retry", isLoadFailRetry);
            bundle.putBoolean("is_ready", isReady);
            bundle.putLong("FailedDuration", duration);
            logEventIfAllowed("Ad_Show", bundle);
        });
    }


    /**
     * Show report without error details. Because it passes "" rather than null, the bundle always
     * contains empty ad_status and pre_ad_error_code values. is_load_fail_retry is always false.
     */
    public static void reportAdShowSimple(AdFormat adFormat, String adUnitId,
                                          String placement, String limitation, long duration,
                                          boolean isReady, long requestTag, String filterReason) {
        reportAdShow(adFormat, adUnitId, placement, limitation, "",
                "", false
                , duration, isReady, requestTag, filterReason);
    }


    /*
     * Ad Show Tracking
     */
    public static void reportAdShowing(AdFormat adFormat, String adUnitId, String placement,
                                       String networkName, String waterfallCreativeId, long requestTag,
                                       String adAdapterId) {
        // Reports that an ad started showing, with network, creative and adapter id when they are
        // known.
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            if (adAdapterId != null) {
                params.putString("AdAdapterId", adAdapterId);
            }
            logEventIfAllowed("Ad_Showing", params);
        });
    }

    /**
     * Reports a show blocked by low memory. The smaller of app and device free memory is sent. For
     * example, app 200 and device 150 gives FreeMemory 150 and device_memory_limit. Equal values
     * are reported as app_memory_limit. An error line is also logged locally.
     */
    public static void reportMemoryLimited(AdFormat adFormat, String adUnitId, String placement, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            long appAvailableMemory = AppUtils.getAppAvailableMemory();
            long deviceAvailableMemory = AppUtils.getDeviceAvailableMemory();
            long availableMemory = Math.min(appAvailableMemory, deviceAvailableMemory);
            String memoryLimitType = deviceAvailableMemory < appAvailableMemory ? "device_memory_limit" : "app_memory_limit";

            params.putLong("FreeMemory", availableMemory);
            params.putString("MemoryLimitType", memoryLimitType);

            logEventIfAllowed("Ad_Memory_Limited", params);
            AdLog.error("Memory limit reached!\n" +
                    "adFormat:" + adFormat + "\n" +
                    "adUnitId:" + adUnitId + "\n" +
                    "placement:" + placement + "\n" +
                    "freeMemory" + availableMemory);
        });
    }

    /**
     * Reports an impression, with the same optional fields and negative-value skipping as the load
     * reports.
     */
    public static void reportAdImpression(AdFormat adFormat,
                                          String adUnitId,
                                          String placement,
                                          String adSize,
                                          String networkName,
                                          String waterfallName,
                                          int responseSignalsNum,
                                          long networkLatencyMs,
                                          String waterfallCreativeId,
                                          double maxAdRevenue,
                                          long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            logEventIfAllowed("Ad_Impression", params);
        });
    }


    /**
     * Adapter impression; it differs from reportAdImpression only in the event name and the added
     * Ad_Tag.
     */
    public static void reportAdAdapterImpression(AdFormat adFormat,
                                                 String adUnitId,
                                                 String placement,
                                                 String adSize,
                                                 String networkName,
                                                 String waterfallName,
                                                 int responseSignalsNum,
                                                 long networkLatencyMs,
                                                 String waterfallCreativeId,
                                                 double maxAdRevenue,
                                                 long requestTag,
                                                 long sessionTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            params.putLong("Ad_Tag", sessionTag);
            logEventIfAllowed("Ad_Adapter_Impression", params);
        });
    }


    /**
     * Reports a failed show. There is no latency parameter, so only the response count is checked
     * against the negative sentinel. The error is truncated.
     */
    public static void reportAdShowFailed(AdFormat adFormat, String adUnitId, String placement,
                                          String adSize, String networkName, String waterfallName,
                                          int networkResponses, String waterfallCreativeId,
                                          String error, long duration, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                params.putInt("NetworkResponses", networkResponses);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            if (error != null) {
                params.putString("Error", truncateParam(error));
            }
            params.putLong("FailedDuration", duration);
            logEventIfAllowed("Ad_Show_Failed", params);
        });
    }


    /**
     * Adapter version of reportAdShowFailed; it adds Ad_Tag for the shown ad.
     */
    public static void reportAdAdapterShowFailed(AdFormat adFormat, String adUnitId, String placement,
                                                 String adSize, String networkName, String waterfallName,
                                                 int networkResponses, String waterfallCreativeId,
                                                 String error, long duration, long requestTag, long sessionTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                params.putInt("NetworkResponses", networkResponses);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            if (error != null) {
                params.putString("Error", truncateParam(error));
            }
            params.putLong("FailedDuration", duration);
            params.putLong("Ad_Tag", sessionTag);
            logEventIfAllowed("Ad_Adapter_Show_Failed", params);
        });
    }


    /**
     * Reports a click with the ad's revenue, so clicks can be weighed by value.
     */
    public static void reportAdClick(AdFormat adFormat, String adUnitId, String placement,
                                     String adSize, String networkName, String waterfallName,
                                     int networkResponses, String waterfallCreativeId,
                                     double maxAdRevenue, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                params.putInt("NetworkResponses", networkResponses);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            logEventIfAllowed("Ad_Click", params);
        });
    }


    /**
     * Adapter click; it adds Ad_Tag and otherwise matches reportAdClick.
     */
    public static void reportAdAdapterClick(AdFormat adFormat, String adUnitId, String placement,
                                            String adSize, String networkName, String waterfallName,
                                            int networkResponses, String waterfallCreativeId,
                                            double maxAdRevenue, long requestTag, long sessionTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                params.putInt("NetworkResponses", networkResponses);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            params.putLong("Ad_Tag", sessionTag);
            logEventIfAllowed("Ad_Adapter_Click", params);
        });
    }


    /**
     * Reports an ad closing with how long it was shown. The millisecond count is stored as a
     * double under ShowingDuration, unlike the long durations elsewhere.
     */
    public static void reportAdClose(AdFormat adFormat,
                                     String adUnitId,
                                     String placement,
                                     String adSize,
                                     String networkName,
                                     String waterfallName,
                                     int responseSignalsNum,
                                     long networkLatencyMs,
                                     String waterfallCreativeId,
                                     double maxAdRevenue,
                                     long durationInMillis,
                                     long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            params.putDouble("ShowingDuration", durationInMillis);
            logEventIfAllowed("Ad_Close", params);
        });
    }

    /**
     * Adapter close; it adds Ad_Tag and otherwise matches reportAdClose.
     */
    public static void reportAdAdapterClose(AdFormat adFormat,
                                            String adUnitId,
                                            String placement,
                                            String adSize,
                                            String networkName,
                                            String waterfallName,
                                            int responseSignalsNum,
                                            long networkLatencyMs,
                                            String waterfallCreativeId,
                                            double maxAdRevenue,
                                            long durationInMillis,
                                            long requestTag, long sessionTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (responseSignalsNum >= 0) {
                params.putInt("NetworkResponses", responseSignalsNum);
            }
            if (networkLatencyMs >= 0) {
                params.putLong("LatencyMillis", networkLatencyMs);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            params.putDouble("ShowingDuration", durationInMillis);
            params.putLong("Ad_Tag", sessionTag);
            logEventIfAllowed("Ad_Adapter_Close", params);
        });
    }

    /**
     * Reports that a reward was granted, with the ad's network and revenue details.
     */
    public static void reportAdGottenCredit(AdFormat adFormat, String adUnitId, String placement,
                                            String adSize, String networkName, String waterfallName,
                                            int networkResponses, String waterfallCreativeId,
                                            double maxAdRevenue, long requestTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                params.putInt("NetworkResponses", networkResponses);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            logEventIfAllowed("Ad_GottenCredit", params);
        });
    }


    /**
     * Adapter version of the reward report; it adds Ad_Tag.
     */
    public static void reportAdAdapterGottenCredit(AdFormat adFormat, String adUnitId, String placement,
                                                   String adSize, String networkName, String waterfallName,
                                                   int networkResponses, String waterfallCreativeId,
                                                   double maxAdRevenue, long requestTag, long sessionTag) {
        HandlerThreads.getInstance().getIoHandler().post(() -> {
            Bundle params = buildAdBundle(adFormat, adUnitId, placement, requestTag);
            if (adSize != null) {
                params.putString("Size", adSize);
            }
            if (networkName != null) {
                params.putString("NetworkName", networkName);
            }
            if (waterfallName != null) {
                params.putString("WaterfallName", waterfallName);
            }
            if (networkResponses >= 0) {
                params.putInt("NetworkResponses", networkResponses);
            }
            if (waterfallCreativeId != null) {
                params.putString("CreativeId", waterfallCreativeId);
            }
            params.putDouble("Revenue", maxAdRevenue);
            params.putLong("Ad_Tag", sessionTag);
            logEventIfAllowed("Ad_Adapter_GottenCredit", params);
        });
    }


    /**
     * Combines two codes into one number: VPN adds 10 to the cellular or Wi-Fi code. For example,
     * a VPN over LTE gives 10 + 3 = 13, and Wi-Fi without a VPN gives 5. Because the cellular code
     * stays below 10, both parts can be read back from the sum.
     */
    public static int getConnectionCode(Context context) {
        return getVpnStatusCode(context) + getCellularNetworkType(context);
    }

    /**
     * Maps the connection to a small code by checking in order: 0 when offline, 5 on Wi-Fi, 6 when
     * phone-state permission is missing or the type is not listed. The cellular types map as NR to
     * 4, LTE to 3, the UMTS/HSPA/EVDO family to 2, and GPRS, EDGE, CDMA, iDEN and 1xRTT to 1. The
     * offline and Wi-Fi checks come first, so neither needs the permission.
     */
    public static int getCellularNetworkType(Context context) {
        if (getNetworkConnectedState(context) == 0) {
            return 0;
        }
        if (isWifiConnected(context)) {
            return 5;
        }

        // 检查 android.permission.READ_PHONE_STATE 权限是否授予
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // 没有 READ_PHONE_STATE 权限时，无法获取移动网络类型信息，返回 UNKNOWN
            return 6;
        }

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkType needs READ_PHONE_STATE on newer Android versions, which is why the
        // permission check comes first.
        int networkType = tm.getNetworkType();

        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return  4;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return  2;
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return  1;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 3;
            default:
                return  6;
        }
    }


    /**
     * True only when the active network exists, is connected and is of Wi-Fi type. With no active
     * network it returns false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns 1 for a connected active network and 0 otherwise; buildAdBundle sends this as
     * NetworkState.
     */
    public static int getNetworkConnectedState(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() ? 1 : 0;
    }

    /**
     * Detects a VPN. On Android M and later it asks the active network's capabilities for VPN
     * transport. If that is unavailable, for example with no active network giving null
     * capabilities, or on older versions, it checks whether an up interface is named tun0. Any
     * exception outside the interface scan yields false.
     */
    public static boolean isVpnConnected(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (capabilities != null) {
                    return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
            }

            // Only interfaces that are up are collected, so a tun0 that is down does not count as
            // a VPN.
            List<String> networkList = new ArrayList<>();
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (networkInterface.isUp()) {
                        networkList.add(networkInterface.getName());
                    }
                }
            } catch (Exception e) {
                // keep the interface names collected so far
            }

            // The fallback only knows the name tun0; VPNs using other interface names are not
            // detected by this path.
            return networkList.contains("tun0");

        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Turns the VPN check into the tens digit used by getConnectionCode: 10 with a VPN, 0 without.
     */
    public static int getVpnStatusCode(Context context) {
        return isVpnConnected(context) ? 10 : 0;
    }

    /**
     * Reads this app's own versionName from PackageManager; if the package cannot be found it
     * returns null.
     */
    public static String getAppVersionName(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Keeps a persistent counter for each counted event in its own preferences file, under
     * "frequency_of" plus the name. Uncounted events and a missing context are ignored. At
     * Integer.MAX_VALUE the count restarts, so the next value is 1 and it never overflows to a
     * negative number. apply() writes in the background, and the read-then-write is not atomic.
     */
    public static void incrementEventFrequency(String eventName) {
        if (!EventConfig.countedEvents.contains(eventName)) {
            return;
        }
        Context context = AdSdkConfig.context;
        if (context == null) return;
        SharedPreferences preferences = context.getSharedPreferences("PrilaRen_events_frequency", Context.MODE_PRIVATE);
        String key = "frequency_of" + eventName;
        int defaultValue = 0;
        int currentFrequency = preferences.getInt(key, defaultValue);
        // Example: a stored MAX_VALUE becomes 0 here and 1 after the increment; a stored 41
        // becomes 42.
        int newFrequency = currentFrequency == Integer.MAX_VALUE ? defaultValue : currentFrequency;
        newFrequency++;
        preferences.edit().putInt(key, newFrequency).apply();
    }


    /**
     * Reads a counter by the numeric id EventConfig maps to a name. It returns -1 when the id maps
     * to no counted event or when there is no context, so callers must tell -1 apart from a real
     * count of 0.
     */
    public static int getEventFrequency(int eventName) {
        String event = EventConfig.getEventName(eventName);
        if (!TextUtils.isEmpty(event) && EventConfig.countedEvents.contains(event)) {
            Context context = AdSdkConfig.context;
            if (context == null) {
                AdLog.error("Failed to get context.");
                return -1;
            }
            SharedPreferences preferences = context.getSharedPreferences("PrilaRen_events_frequency", Context.MODE_PRIVATE);
            String key = "frequency_of" + event;
            int defaultValue = 0;
            return preferences.getInt(key, defaultValue);
        }
        AdLog.error("Frequency of event " + event + " is not counted.");
        return -1;
    }

    /**
     * Sends an event straight to Firebase with version, network codes, mediation and readiness. It
     * bypasses the level check, format ban, frequency count and dispatcher. Context is used
     * without a null check, so AdSdkConfig.context must be set before calling. A null params
     * becomes a new bundle.
     */
    public static void logEventWithMediationInfo(String eventName,
                                                 Bundle params) {
        if (params == null)
            params = new Bundle();

        Context context = AdSdkConfig.context;
        SdkInitializer sdk = SdkInitializer.INSTANCE;

        Mediation mediation = sdk.getConfigMediation();

        // 版本信息
        String version = getAppVersionName(context);
        int connectionCode = getConnectionCode(context);
        int netState = getNetworkConnectedState(context);
        params.putString("Version", version);
        params.putInt("NetworkType", connectionCode);
        params.putInt("NetworkState", netState);


        // 打点：Mediation及是否就绪
        params.putString("Mediation", mediation.name());
        // IsMediationReady shows whether the configured mediation had finished setting up when the
        // event was logged.
        params.putBoolean("IsMediationReady", sdk.isMediationReady(mediation));
        params.putLong("Session_ID", sdk.getInitTimestamp());

        OxFirebaseEventTracker.getInstance().logEventWithUserProperties(eventName, params);
    }

    /**
     * Routes a typed app event. Custom events are sent under their raw value. Other types are
     * converted with type.from, and the result is tracked only if an Adjust token is set for it;
     * with no token it reaches neither Firebase nor Adjust. Any throwable from conversion or
     * lookup is logged, and the event is then sent under the raw value with the message in Error.
     */
    public static void trackEventByType(EventType type,
                                        String value,
                                        Bundle params) {
        try {
            if (type == EventType.Custom) {
                trackEventAll(value, params);
                return;
            }
            String event = type.from(value);

            Map<String, String> adjustTokens = AdSdkConfig.INSTANCE.getAdjustTokens();
            // The token is only used as a gate here; trackEventAll does not pass it on, so the
            // Adjust tracker must find it again.
            String token = adjustTokens.get(event);

            if (!TextUtils.isEmpty(token)) {
                trackEventAll(event, params);
            } else {
                AdLog.warn("The token of event " + event + " isn't provided.So it will not be tracked to Adjust");
            }
        } catch (Throwable throwable) {
            AdLog.error("handlerCustomEvent Value error, Value ：" + value + "\n" + throwable.getMessage());
            // Params may be null on this path, so a bundle is created before the error message is
            // added.
            if (params == null)
                params = new Bundle();
            params.putString("Error", throwable.getMessage());
            trackEventAll(value, params);
        }
    }

    /**
     * Sends one event to both Firebase and Adjust after adding Session_ID. The caller's bundle is
     * changed in place, and it is not checked against the ban rules or the event levels.
     */
    public static void trackEventAll(String event, Bundle params) {
        if (params == null)
            params = new Bundle();

        AdSdkConfig config = AdSdkConfig.INSTANCE;

        params.putLong("Session_ID", SdkInitializer.INSTANCE.getInitTimestamp());

        OxFirebaseEventTracker.getInstance().logEventWithUserProperties(event, params);
        OxAdjustEventTracker.getInstance().trackEvent(event, params);
    }

}
