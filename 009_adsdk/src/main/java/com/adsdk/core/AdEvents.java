/*
 * Builds the SDK's analytics bundles and routes them out. Each log method fills a Bundle from
 * AdInstance, AdEventParams and device or session data, then calls dispatchEvent, which moves to
 * the shared IO handler and applies the remote event-level filter. sendEvent drops bundles whose
 * ad format is banned, reports to the Firebase tracker, and forwardEvent counts listed events in
 * SharedPreferences before passing them to AdEventTracker. The two revenue methods skip
 * dispatchEvent: they add to lifetime value first and then log through the discovery tracker.
 * Helpers cap strings in UTF-8 bytes and encode network type and VPN state as integers.
 */
package com.adsdk.core;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.OxDiscoveryEventTracker;
import com.adsdk.android.ads.events.OxFirebaseCrashlyticsManager;
import com.adsdk.android.ads.events.OxFirebaseEventTracker;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.ResponseInfo;

import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static methods, so callers use it without an instance.
 */
public abstract class AdEvents {

    /**
     * Passing a charset name rather than a Charset makes getBytes and the String constructor
     * declare UnsupportedEncodingException, which is why truncateBytes catches exceptions.
     */
    public static final String charsetName = StandardCharsets.UTF_8.name();

    /**
     * Cuts the input to at most maxBytes bytes (50 by default), shrinking further
     * when the cut splits a multi-byte character.
     */
    public static String truncateForFirebase(String input, Integer maxBytes)  {
        // Null and empty input both give "", never null, so callers can pass the result straight
        // into a bundle.
        if (input == null || input.isEmpty()) {
            return "";
        }

        // A null limit falls back to 50 bytes; this is the same limit safeTruncate passes.
        int limit = maxBytes != null ? maxBytes : 50;

        // A zero or negative limit gives "" rather than reaching the array copy with a negative
        // length.
        if (limit <= 0) {
            return "";
        }

        // truncateBytes retries through this method, so each retry runs the limit check again.
        // Example: "é" with a limit of 1 retries at 0 and returns "", so a leading multi-byte
        // character that doesn't fit gives an empty string.
        return truncateBytes(input,limit);
    }

    /**
     * Called only with a positive limit. A failed boundary check calls truncateForFirebase again
     * with one byte less instead of looping here.
     */
    private static String truncateBytes(String input, int maxBytes) {
        try {
            // Length is counted in UTF-8 bytes, not chars. For example, "é" counts as 2.
            byte[] inputBytes = input.getBytes(charsetName);

            // Input that is already within the limit comes back as the same String, with no copy
            // made.
            if (inputBytes.length <= maxBytes) {
                return input;
            }

            // A cut at maxBytes can end part-way through a multi-byte character. Decoding that
            // tail gives a replacement character, which re-encodes to 3 bytes, so the result can
            // end up longer than the limit.
            byte[] truncatedBytes = new byte[maxBytes];
            System.arraycopy(inputBytes, 0, truncatedBytes, 0, maxBytes);
            String truncateString = new String(truncatedBytes, charsetName);

            byte[] truncatedUtf8 = truncateString.getBytes(charsetName);

            // Only a cut on a character boundary passes this check. Example: "aé" is 3 bytes; a
            // cut at 2 decodes to "a" plus a replacement (4 bytes), so the next try uses 1 and
            // returns "a".
            if (truncatedUtf8.length <= maxBytes){
                return truncateString;
            }

            // Each retry is one byte shorter, and a UTF-8 character is at most 4 bytes, so a
            // boundary is reached within three retries.
            return truncateForFirebase(input, maxBytes - 1);

        } catch (Exception e){
            Logger.debug("safeSubstringForFirebase error : " + e.getMessage());

            // On any encoding failure the input is returned untruncated.
            return input;
        }
    }

    /**
     * The fixed 50-byte cap applied to error and type texts in the log methods below.
     */
    public static String safeTruncate(String input) {
        return truncateForFirebase(input, 50);
    }

    /**
     * Turns a MAX revenue callback into an impression revenue bundle. Most values come from the
     * MaxAd; adInfo supplies only the request tag, the load count, the placement for the eCPM
     * update and, when MAX gives no placement, the request id.
     */
    public static void trackMaxAdRevenue(final MaxAd maxAd, final AdEventParams adInfo) {
        // Runs on the worker thread, so the caller's thread returns before any of this work is
        // done.
        HandlerHub.getInstance().getIoHandler().post(() -> {
            // LTV is recorded before the ban check, so revenue from banned formats still counts
            // toward LTV even though no event is sent.
            AdLtvTracker.addLtv(maxAd.getRevenue());
            if (isFormatBanned(maxAd.getFormat().getLabel())) {
                return;
            }
            // All ad values are read inside the posted task, so they reflect the MaxAd as it is
            // when the task runs.
            final double revenue = maxAd.getRevenue();
            // The SDK context and the AppLovin configuration are fetched here on the worker thread
            // each time an event is sent.
            final String countryCode = AppLovinSdk.getInstance(OxAdSdkManager.getInstance().getContext()).getConfiguration().getCountryCode(); // "US" for the United States, etc - Note: Do not confuse this with currency code which is "USD"!
            final String adUnitId = maxAd.getAdUnitId();
            final String networkName = maxAd.getNetworkName();
            final String networkPlaceholder = maxAd.getNetworkPlacement();
            final String creativeId = maxAd.getCreativeId();
            final String placement = maxAd.getPlacement();
            final String adFormat = maxAd.getFormat().getLabel();
            final int gameLevel = SdkPreferences.getInstance().getGameLevel();
            Bundle bundle = new Bundle();
            // The ad unit id is written even when empty. The other optional fields are skipped
            // when empty.
            bundle.putString("adUnitIdentifier", adUnitId);
            if (!TextUtils.isEmpty(networkName)) {
                bundle.putString("networkName", networkName);
            }
            if (!TextUtils.isEmpty(networkPlaceholder)) {
                bundle.putString("networkPlacement", networkPlaceholder);
            }
            if (!TextUtils.isEmpty(creativeId)) {
                bundle.putString("creativeIdentifier", creativeId);
            }
            // When MAX gives no placement, the request id is used as the unit name so the key is
            // never missing.
            bundle.putString("AdUnitName", TextUtils.isEmpty(placement) ? adInfo.getRequestId() : placement);
            bundle.putDouble("revenue", revenue);
            if (!TextUtils.isEmpty(adFormat)) {
                bundle.putString("adformat", adFormat);
            }
            if (!TextUtils.isEmpty(countryCode)) {
                bundle.putString("country", countryCode);
            }
            // Request_Tag, Ad_Tag and Session_ID use the same keys as the custom events, so
            // revenue rows can be joined with them.
            bundle.putInt("core_level",gameLevel);
            bundle.putLong("Request_Tag", adInfo.getRequestTime());
            bundle.putLong("Ad_Tag", adInfo.getLoadCount());
            bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());
            // Passes the unit id to the crash-reporting manager on every revenue event, before the
            // bundle is logged.
            OxFirebaseCrashlyticsManager.getInstance().setAdUnitAdsMap(adUnitId);
            // Like the AdMob path, this skips dispatchEvent, so the remote level filter does not
            // apply; only the format ban check above can stop it.
            OxDiscoveryEventTracker.getInstance().logMaxImpressionRevenue(bundle);
            // revenue is converted to an eCPM value
            UserValueTracker.getInstance().handleEcpm(revenue * 1000, adInfo.getPlacement());
        });
    }

    /**
     * Unlike the MAX path, the format and the unit id come from adInfo rather than from the ad:
     * adInfo's ad unit name is used as the format, both for the ban check and for the adformat
     * key.
     */
    public static void trackAdmobRevenue(final ResponseInfo responseInfo, final AdValue adValue, final AdEventParams adInfo) {
        // Falls back to "unknown" when the ad is gone or has no response info.
        final String network = responseInfo == null ? "unknown" : responseInfo.getMediationAdapterClassName();
        // Only the network name is read before the post. Everything else, including the micros
        // value, is read on the worker thread.
        HandlerHub.getInstance().getIoHandler().post(() -> {
            // LTV takes currency units, e.g. 2500 micros becomes 0.0025. The bundle below keeps
            // the raw micros.
            AdLtvTracker.addLtv(adValue.getValueMicros() / 1000000d);

            String adFormat = adInfo.getAdUnitName();
            final String adUnitId = adInfo.getAdUnitId();
            // As in the MAX path, LTV is already recorded when a banned format returns here.
            if (isFormatBanned(adFormat)) {
                return;
            }
            long value = adValue.getValueMicros();
            // The precision type is sent as text; for example, the int 2 is stored as "2".
            int precisionType = adValue.getPrecisionType();
            int gameLevel = SdkPreferences.getInstance().getGameLevel();
            // Here the crash manager gets adInfo's unit id, where the MAX path passes the id from
            // the MaxAd.
            OxFirebaseCrashlyticsManager.getInstance().setAdUnitAdsMap(adInfo.getAdUnitId());
            Bundle bundle = new Bundle();
            // Revenue is in micros here, unlike the MAX event, which carries a double in currency
            // units.
            bundle.putLong("revenue", value);
            String placement = adInfo.getPlacement();
            if (!TextUtils.isEmpty(placement)) {
                bundle.putString("AdUnitName", placement);
            }
            bundle.putString("precisionType", String.valueOf(precisionType));
            if (!TextUtils.isEmpty(network)) {
                bundle.putString("NetworkName", network);
            }
            if (!TextUtils.isEmpty(adUnitId)) {
                bundle.putString("adUnitIdentifier", adUnitId);
            }
            if (!TextUtils.isEmpty(adFormat)) {
                bundle.putString("adformat", adFormat);
            }
            bundle.putInt("core_level",gameLevel);
            bundle.putLong("Request_Tag", adInfo.getRequestTime());
            bundle.putLong("Ad_Tag", adInfo.getLoadCount());
            bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());

            // Goes to a separate tracker method from the MAX bundle and never through
            // dispatchEvent.
            OxDiscoveryEventTracker.getInstance().logAdmobImpressionRevenue(bundle);
        });
    }

    /**
     * Sends the event when it is an LTV event or when the remote event level
     * includes a level whose list contains it.
     */
    public static void dispatchEvent(final String eventName, final Bundle bundle) {
        HandlerHub.getInstance().getIoHandler().post(() -> {
            // The Firebase ad-impression copy is sent before any level or ban check, so it goes
            // out even when the event itself is dropped below.
            if (OxAdSdkManager.getInstance().isLogFirebaseAdImpressionEvent() && eventName.equals("Ad_Impression_Revenue")) {
                OxFirebaseEventTracker.getInstance().logFirebaseAdImp(bundle);
            }
            // LTV events skip the remote level filter but still pass the format ban check in
            // sendEvent.
            if (EventNames.isLtvEvent(eventName)) {
                sendEvent(eventName, bundle);
                return;
            }
            // Levels are cumulative: level N sends events listed under types 1 through N. Level 0,
            // or any negative level, drops every non-LTV event.
            int eventLevel = OxRemoteConfigHelper.getEventLevel();
            if (eventLevel == 0) {
                return;
            }
            if (eventLevel >= 1) {
                // The types are checked in order and the first list that contains the name sends
                // it, so an event listed under several types is sent only once. Example: at level
                // 2, an event listed only under type 3 is dropped.
                List<String> list = EventNames.eventsByCategory.get(1);
                // A missing list for a type counts as "not listed" rather than failing.
                boolean isContains = list != null && list.contains(eventName);
                if (isContains) {
                    sendEvent(eventName, bundle);
                    return;
                }
            }
            if (eventLevel >= 2) {
                List<String> list2 = EventNames.eventsByCategory.get(2);
                boolean isContains = list2 != null && list2.contains(eventName);
                if (isContains) {
                    sendEvent(eventName, bundle);
                    return;
                }
            }
            if (eventLevel >= 3) {
                List<String> list3 = EventNames.eventsByCategory.get(3);
                boolean isContains = list3 != null && list3.contains(eventName);
                if (isContains) {
                    sendEvent(eventName, bundle);
                }
            }
        });
    }

    public static void sendEvent(String eventName, Bundle bundle) {
        // The ban check runs before both the Firebase call and forwarding, so a banned event is
        // neither counted nor forwarded.
        if (isBundleBanned(bundle)) {
            return;
        }
        OxFirebaseEventTracker.getInstance().trackEvent(eventName, bundle);
        forwardEvent(eventName, bundle);
    }

    public static void forwardEvent(String eventName, Bundle bundle) {
        // The count is kept only for names in the LTV top list. Other names pass through without
        // touching storage.
        incrementEventFrequency(eventName);
        // Every event that passes sendEvent's ban check ends here, including LTV events and those
        // from logEventWithCommonInfo.
        AdEventTracker.trackEvent(eventName, bundle);
    }

    public static boolean isBundleBanned(Bundle bundle) {
        if (bundle == null) {
            return false;
        }
        // Bundles built by createBaseBundle carry "AdFormat". Revenue bundles carry "adformat", so
        // both keys are checked.
        String adFormat = bundle.getString("AdFormat");
        if (TextUtils.isEmpty(adFormat)) {
            adFormat = bundle.getString("adformat");
        }
        return isFormatBanned(adFormat);
    }

    public static boolean isFormatBanned(final String format) {
        // A missing format is never banned, so events without a format are always sent.
        if (TextUtils.isEmpty(format)) {
            return false;
        }
        // Matching ignores case and accepts both the plain name and the MAX label. Leader units
        // share the banner flag.
        if ("banner".equalsIgnoreCase(format)
                || MaxAdFormat.BANNER.getLabel().equalsIgnoreCase(format)
                || MaxAdFormat.LEADER.getLabel().equalsIgnoreCase(format)) {
            return OxRemoteConfigHelper.isEventsBanned(1);
        }

        if ("mrec".equalsIgnoreCase(format)
                || MaxAdFormat.MREC.getLabel().equalsIgnoreCase(format)) {
            // Each format family passes its own distinct value (1, 2, 4, 8) to the remote ban
            // check. A format outside these four families is never banned.
            return OxRemoteConfigHelper.isEventsBanned(2);

        }

        if ("interstitial".equalsIgnoreCase(format)
                || MaxAdFormat.INTERSTITIAL.getLabel().equalsIgnoreCase(format)) {
            return OxRemoteConfigHelper.isEventsBanned(4);
        }

        if ("rewarded".equalsIgnoreCase(format)
                || MaxAdFormat.REWARDED.getLabel().equalsIgnoreCase(format)) {
            return OxRemoteConfigHelper.isEventsBanned(8);
        }
        return false;
    }

    /**
     * Builds the common bundle: format, unit name, request tag, session, app version and network info.
     */
    public static Bundle createBaseBundle(AdInstance params) {
        Bundle bundle = new Bundle();

        // AdFormat is the key isBundleBanned reads first, so the placement id stored here decides
        // the format ban for every bundle built by this method.
        bundle.putString("AdFormat", params.getPlacementId());
        bundle.putString("AdUnitName", params.getAdType());
        // Request_Tag here is the instance's last load time; the revenue events fill the same key
        // from AdEventParams.
        bundle.putLong("Request_Tag", params.getLastLoadTime());
        bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());
        Context context = OxAdSdkManager.getInstance().getContext();
        // Without a context the version and network fields are left out, not written as defaults.
        if (context != null) {
            // The version may be null when the package lookup fails.
            bundle.putString("Version", getAppVersionName(context));
            // NetworkType and NetworkState come from separate connectivity queries, so a network
            // change between them can give, for example, NetworkType 5 with NetworkState 0.
            int connectionType = getConnectionType(context);
            int isNetworkConnected = isNetworkConnected(context);
            bundle.putInt("NetworkType", connectionType);
            bundle.putInt("NetworkState", isNetworkConnected);
        }
        return bundle;
    }

    /**
     * Channel and Campaign go through putSafeString here, so an empty value is left out rather
     * than sent blank.
     */
    public static void logStartInitSdk(final String mediation) {
        Bundle bundle = new Bundle();
        putSafeString(
                bundle, "Channel",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel()
        );
        putSafeString(
                bundle, "Campaign",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign()
        );
        putSafeString(bundle, "Mediation", mediation);
        bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());
        dispatchEvent("Start_Init_Sdk", bundle);
    }

    public static void logDeepLinkLimit(final Context context, String format, UrlParams bean, String url) {
        Bundle bundle = new Bundle();
        putSafeString(
                bundle, "Channel",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel()
        );
        putSafeString(
                bundle, "Campaign",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign()
        );
        // A null bean becomes "", which putSafeString then omits.
        putSafeString(bundle, "bean", bean == null ? "" : bean.toString());
        putSafeString(
                bundle, "url",
                url
        );
        // Tier and install days pass through String.valueOf, which never yields an empty string,
        // so these two keys are always present, even for 0.
        putSafeString(bundle, "passLevel", String.valueOf(DeviceInfoUtils.getDeviceTier(context)));
        putSafeString(bundle, "installDya", String.valueOf(DeviceInfoUtils.getInstallDays(context)));
        // Stored under the lowercase adformat key, the second key isBundleBanned checks, so the
        // format ban also applies to this event.
        putSafeString(bundle, "adformat", format);
        bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());

        dispatchEvent("Deep_Link_Limit", bundle);
    }

    public static void logInitConfig(long duration, String version, String source, String error, boolean isSuccess) {
        Bundle bundle = new Bundle();
        putSafeString(
                bundle, "Channel",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel()
        );
        putSafeString(
                bundle, "Campaign",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign()
        );
        bundle.putLong("initSdkDuration", duration);
        // isSuccess is sent as the text "true" or "false", not as a boolean value.
        putSafeString(bundle, "isSuccess", String.valueOf(isSuccess));
        // The error text is cut to 50 UTF-8 bytes before it is stored.
        putSafeString(bundle, "error", safeTruncate(error));
        putSafeString(bundle, "Version", version);
        putSafeString(bundle, "Source", source);
        bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());

        dispatchEvent("Init_Config", bundle);
    }

    public static void logAnrCrash(String errorType,String error) {
        Bundle bundle = new Bundle();
        putSafeString(
                bundle, "Channel",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel()
        );
        putSafeString(
                bundle, "Campaign",
                KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign()
        );
        // Both texts are cut to 50 UTF-8 bytes so that a long stack message cannot exceed the
        // value size.
        putSafeString(bundle, "error", safeTruncate(error));
        putSafeString(bundle, "errorType", safeTruncate(errorType));
        // Model, user id, OS release and country are read at call time, and any of them that is
        // empty is left out.
        putSafeString(bundle, "DeviceInfo", Build.MODEL);
        putSafeString(bundle, "UserId", OxAdSdkManager.getInstance().getUserId());
        putSafeString(bundle, "Platform", Build.VERSION.RELEASE);
        putSafeString(bundle, "Country", AppUtils.getCountryCode());
        bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());

        dispatchEvent("ANR_Crash", bundle);
    }

    public static void logInitSdk(long duration, boolean isInstallWebView) {
        Bundle bundle = new Bundle();
        final String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        // Unlike putSafeString, this only checks for null, so an empty channel is still written.
        if (channel != null) {
            bundle.putString("Channel", channel);
        }

        final String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (campaign != null) {
            bundle.putString("Campaign", campaign);
        }
        bundle.putLong("initSdkDuration", duration);
        // Unlike the other init events, this flag is stored as a real boolean.
        bundle.putBoolean("isInstallWebView", isInstallWebView);
        bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());

        dispatchEvent("Init_Sdk", bundle);
    }

    public static void logAdCloseDestroyTest(final String adUnitId) {
        Bundle bundle = new Bundle();
        // The id is left out when empty, but the event is still sent with only Session_ID.
        if (!TextUtils.isEmpty(adUnitId)) {
            bundle.putString("AdUnitId", adUnitId);
        }
        bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());

        dispatchEvent("Ad_Close_Destroy_Test", bundle);
    }

    public static void logParseConfigError(final String error) {
        Bundle bundle = new Bundle();
        String errorKey = "Error";
        // Stored as given, with no truncation or empty check, unlike the other error fields.
        bundle.putString(errorKey, error);
        // No Session_ID is added to this event, unlike the other init-time events.
        dispatchEvent("Parse_Config_Error", bundle);
    }

    /**
     * Builds the same bundle as logSkipAdRequest; only the event name tells the two apart.
     */
    public static void logAdRequest(final AdInstance params) {
        Bundle bundle = createBaseBundle(params);

        final String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        if (channel != null) {
            bundle.putString("Channel", channel);
        }

        final String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (campaign != null) {
            bundle.putString("Campaign", campaign);
        }

        // loadStatus is left out when the instance has no status.
        putSafeString(bundle, "loadStatus", params.getStatus());
        // isReload is the text form of isLoading(), such as "true", which is never empty, so the
        // key is always written.
        putSafeString(bundle, "isReload", String.valueOf(params.isLoading()));

        dispatchEvent("Ad_Request", bundle);
    }

    public static void logSkipAdRequest(final AdInstance params) {
        Bundle bundle = createBaseBundle(params);

        final String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        if (channel != null) {
            bundle.putString("Channel", channel);
        }

        final String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (campaign != null) {
            bundle.putString("Campaign", campaign);
        }

        putSafeString(bundle, "loadStatus", params.getStatus());
        putSafeString(bundle, "isReload", String.valueOf(params.isLoading()));

        dispatchEvent("Skip_Ad_Request", bundle);
    }

    public static void logAdAdapterRequest(final AdInstance params, AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);

        // Written with putString and no check, so the key is present even when the id is null.
        bundle.putString("AdUnitId", adInfo.getAdUnitId());

        final String channel = KeywordsAndUserPropertiesManager.getInstance().getFormattedChannel();
        if (channel != null) {
            bundle.putString("Channel", channel);
        }

        final String campaign = KeywordsAndUserPropertiesManager.getInstance().getFormattedCampaign();
        if (campaign != null) {
            bundle.putString("Campaign", campaign);
        }

        // floorPrice and jumpHeightPer carry the extra key and value from setDynamicFloor, in that
        // order.
        putSafeString(bundle, "floorPrice", adInfo.getExtraKey());
        putSafeString(bundle, "jumpHeightPer", adInfo.getExtraValue());
        // Stored unconditionally, even when no value has been set on the ad info.
        bundle.putFloat("userValueSegment", adInfo.getEcpm());

        dispatchEvent("Ad_Adapter_Request", bundle);
    }

    /**
     * The tag goes under event_name and the message under ListenerInterrupt, both stored without
     * checks, so null values are kept as null.
     */
    public static void logListenerInterrupt(final AdInstance params,
                                            final String tag,
                                            final String message) {
        Bundle bundle = AdEvents.createBaseBundle(params);
        bundle.putString("ListenerInterrupt", message);
        bundle.putString("event_name", tag);
        dispatchEvent("Listener_Interrupt", bundle);
    }

    public static void logApsRequest(final AdInstance params, AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);

        // The request side adds only the unit id to the base bundle, with no channel, campaign or
        // timing.
        bundle.putString("AdUnitId", adInfo.getAdUnitId());
        dispatchEvent("Aps_Request", bundle);
    }

    public static void logApsFinish(final AdInstance params, AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);

        bundle.putString("AdUnitId", adInfo.getAdUnitId());
        // Error and ad_status come from the network version and network name that setApsResult
        // fills. reset clears both, so after a new request starts they are absent until the next
        // APS result.
        putSafeString(bundle, "Error", adInfo.getNetworkVersion());

        putSafeString(bundle, "ad_status", adInfo.getNetworkName());

        // Sent as a raw long with no lower bound check, unlike LatencyMillis in putAdInfo.
        bundle.putLong("FailedDuration", adInfo.getTimeSinceClick());
        dispatchEvent("Aps_Finish", bundle);
    }

    public static void logAdLoaded(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);

        // Counts from the last reset or markLoaded on adInfo. If markLoaded already ran, this is
        // the time since loading finished rather than since the request began.
        bundle.putLong("LoadedDuration", adInfo.getTimeSinceLoad());

        dispatchEvent("Ad_Loaded", bundle);
    }

    public static void logAdAdapterLoaded(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        // AdUnitId and Revenue are written again after putAdInfo and replace its values. The id is
        // put without the empty check, so a null id is stored where putAdInfo had left the key
        // out.
        bundle.putString("AdUnitId", adInfo.getAdUnitId());
        bundle.putLong("LoadedDuration", adInfo.getTimeSinceLoad());
        bundle.putDouble("Revenue", adInfo.getRevenue());
        // floorPrice is the extra key from setDynamicFloor, as in logAdAdapterRequest.
        putSafeString(bundle, "floorPrice", adInfo.getExtraKey());
        putSafeString(bundle, "WaterfallName", adInfo.getMediationUnit());

        dispatchEvent("Ad_Adapter_Loaded", bundle);
    }

    public static void logAdAdapterFailed(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);

        bundle.putString("AdUnitId", adInfo.getAdUnitId());
        // The error is the ruleType set through setErrorMessage, and the duration counts from the
        // last reset or markLoaded.
        putFailedDuration(bundle, adInfo.getRuleType(), adInfo.getTimeSinceLoad());
        putSafeString(bundle, "WaterfallName", adInfo.getMediationUnit());

        dispatchEvent("Ad_Adapter_Failed", bundle);
    }

    public static void logAdFailed(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);

        putAdInfo(bundle, adInfo);

        // Unlike the adapter version, the error and the duration come from the AdInstance, not
        // from adInfo.
        putFailedDuration(bundle, params.getRequestId(), params.getLoadElapsed());

        dispatchEvent("Ad_Failed", bundle);
    }

    /**
     * Takes no AdEventParams, so every value except the status text comes from the AdInstance.
     */
    public static void logAdShow(AdInstance params, String status) {
        Bundle bundle = createBaseBundle(params);

        // status is the caller's limitation text; a null or empty value leaves Limitation out.
        putSafeString(bundle, "Limitation", status);
        putSafeString(bundle, "ad_status", params.getStatus());
        putSafeString(bundle, "ErrorCode", params.getAdapterName());
        putSafeString(bundle, "Placement", params.getExtraInfo());
        // is_load_fail_retry and is_ready are real booleans read from the instance at show time.
        bundle.putBoolean("is_load_fail_retry", params.isFailed());
        bundle.putBoolean("is_ready", params.isLoaded());
        bundle.putLong("FailedDuration", params.getShowElapsed());
        dispatchEvent("Ad_Show", bundle);
    }

    /**
     * Sends only four strings on top of the base bundle, so no Revenue or latency fields go out
     * with this event.
     */
    public static void logAdShowing(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);

        putSafeString(bundle, "NetworkName", adInfo.getMediationName());
        putSafeString(bundle, "CreativeId",  adInfo.getCurrency());
        putSafeString(bundle, "AdUnitId",   adInfo.getAdUnitId());
        putSafeString(bundle, "Placement",    params.getExtraInfo());

        dispatchEvent("Ad_Showing", bundle);
    }

    /**
     * Reports the smaller of app and device free memory and which one limits.
     */
    public static void logAdMemoryLimited(final AdInstance params) {
        Bundle bundle = createBaseBundle(params);
        String memoryLimitType;
        long appAvailableMemory = AppUtils.getAppAvailableMemory();
        long deviceAvailableMemory = AppUtils.getDeviceAvailableMemory();
        // Reports the tighter of the two limits. Example: app 200 and device 150 gives 150 with
        // "device_memory_limit". A tie counts as the app limit.
        long freeMemory = Math.min(appAvailableMemory, deviceAvailableMemory);
        if (deviceAvailableMemory < appAvailableMemory) {
            memoryLimitType = "device_memory_limit";
        } else {
            memoryLimitType = "app_memory_limit";
        }
        bundle.putLong("FreeMemory", freeMemory);
        bundle.putString("MemoryLimitType", memoryLimitType);

        dispatchEvent("Ad_Memory_Limited", bundle);
    }

    public static void logAdImpression(final AdInstance params, final AdEventParams adInfo) {
        // Unlike the other log methods, the bundle is built on the worker thread.
        // dispatchEvent then posts the send once more.
        HandlerHub.getInstance().getIoHandler().post(() -> {
            Bundle bundle = createBaseBundle(params);
            putAdInfo(bundle, adInfo);
            putSafeString(bundle, "Placement", params.getExtraInfo());
            dispatchEvent("Ad_Impression", bundle);
        });
    }

    public static void logAdAdapterImpression(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        // Ad_Tag is added only to the adapter-level events, not to their instance-level
        // counterparts.
        bundle.putLong("Ad_Tag", adInfo.getLoadCount());

        dispatchEvent("Ad_Adapter_Impression", bundle);
    }

    public static void logAdShowFailed(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        putSafeString(bundle, "Error", params.getErrorMessage());
        // The instance's shown elapsed time is used here, the same source as ShowingDuration in
        // logAdClose.
        bundle.putLong("FailedDuration", params.getShownElapsed());

        dispatchEvent("Ad_Show_Failed", bundle);
    }

    public static void logAdAdapterShowFailed(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        bundle.putLong("Ad_Tag", adInfo.getLoadCount());
        // The error text is adInfo's sceneName, set by setShowFailReason, and the duration counts
        // from adInfo's impression stamp.
        putSafeString(bundle, "Error", adInfo.getSceneName());
        bundle.putLong("FailedDuration", adInfo.getImpressionAge());

        dispatchEvent("Ad_Adapter_Show_Failed", bundle);
    }

    /**
     * Carries the same fields as logAdGottenCredit; only the event name differs.
     */
    public static void logAdClick(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());

        dispatchEvent("Ad_Click", bundle);
    }

    public static void logAdAdapterClick(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        bundle.putLong("Ad_Tag", adInfo.getLoadCount());

        dispatchEvent("Ad_Adapter_Click", bundle);
    }

    public static void logAdClose(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        // The elapsed time is stored as a double, unlike the long FailedDuration fields.
        bundle.putDouble("ShowingDuration", params.getShownElapsed());

        dispatchEvent("Ad_Close", bundle);
    }

    public static void logAdAdapterClose(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        bundle.putLong("Ad_Tag", adInfo.getLoadCount());
        // The adapter close counts from adInfo's impression stamp, while logAdClose uses the
        // instance's shown time, so the two durations can differ.
        bundle.putDouble("ShowingDuration", adInfo.getTimeSinceImpression());

        dispatchEvent("Ad_Adapter_Close", bundle);
    }

    public static void logAdGottenCredit(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);

        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());

        dispatchEvent("Ad_GottenCredit", bundle);
    }

    public static void logAdAdapterGottenCredit(final AdInstance params, final AdEventParams adInfo) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        bundle.putLong("Ad_Tag", adInfo.getLoadCount());

        dispatchEvent("Ad_Adapter_GottenCredit", bundle);
    }

    /**
     * Network type code, plus 10 when a VPN is active.
     */
    public static int getConnectionType(Context context) {
        // The result ranges from 0 to 16. Example: 4G over a VPN gives 3 + 10 = 13, and a VPN with
        // no connection gives 10.
        int cellularNetworkType = getCellularNetworkType(context);
        int vpnIndicator = getVpnIndicator(context);
        return (vpnIndicator + cellularNetworkType);
    }

    public static int getCellularNetworkType(Context context) {
        // The checks run in order: no connection gives 0 before Wi-Fi is tested, and Wi-Fi gives 5
        // before any cellular lookup.
        if (isNetworkConnected(context) == 0) {
            return 0; // not connected
        } else {
            if (isWifiConnected(context)) {
                return 5; // WIFI
            } else {
                // Without READ_PHONE_STATE the telephony network type is not read at all; 6 is
                // returned instead.
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return 6; // UNKNOWN
                }

                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                int networkType = telephonyManager.getNetworkType();


                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_NR:
                        return 4;  // 5g

                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 1;  // 2g

                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        return 2;  // 3g

                    case TelephonyManager.NETWORK_TYPE_LTE: {
                        return 3;  // 4g
                    }
                    // Any type not listed, including unknown and newer types, maps to 6.
                    default:
                        return 6;  // UNKNOWN
                }
            }
        }
    }

    /**
     * Uses the NetworkInfo API on every API level. With no active network, for example in airplane
     * mode, the result is false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns 1 or 0 rather than a boolean, so the value can go straight into NetworkState.
     */
    public static int isNetworkConnected(Context context) {
        int result = 0;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            result = 1;
        }
        return result;
    }

    /**
     * Uses network capabilities when available, otherwise looks for an active tun0 interface.
     */
    public static boolean isVpnActive(Context context) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On API 23 and above the capabilities answer is final whenever it exists. The interface
        // scan is used only before API 23 or when there is no active network.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps != null) {
                return caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            }
        }

        List<String> networkTypes = new ArrayList<>();
        try {
            // Any failure while listing interfaces leaves the list empty, so the result is false.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp())
                    networkTypes.add(ni.getName());
            }
        } catch (Exception ignored) {
        }

        // Only an interface named exactly "tun0" that is up counts as a VPN.
        return networkTypes.contains("tun0");
    }

    public static int getVpnIndicator(Context context) {
        // The offset of 10 keeps the VPN flag apart from the type codes 0 to 6 once they are added
        // together.
        return isVpnActive(context) ? 10 : 0;
    }

    public static String getAppVersionName(Context context) {
        // Stays null when the package lookup fails. Callers store it as is.
        String versionName = null;
        try {
            PackageManager manager = context.getPackageManager();
            // A flags value of 0 fetches only the basic package info, which is enough for
            // versionName.
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }

    /**
     * Increments the stored count of a tracked event.
     * @param eventName
     */
    public static void incrementEventFrequency(String eventName) {
        if (!EventNames.ltvPercentEvents.contains(eventName)) {
            return;
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_events_frequency", Context.MODE_PRIVATE);
        // The same key prefix and preferences file are read in getEventFrequency. Changing either
        // here loses the stored counts.
        String key = "frequency_of" + eventName;
        // A missing key reads as 0, so the first counted send stores 1.
        int eventFrequency = sharedPreferences.getInt(key, 0);
        // At Integer.MAX_VALUE the count restarts, so the next stored value is 1 rather than
        // overflowing to a negative number.
        if (eventFrequency == Integer.MAX_VALUE) {
            eventFrequency = 0;
        }
        // apply() writes asynchronously, so a read right after may still see the old count.
        sharedPreferences.edit().putInt(key, eventFrequency + 1).apply();
    }

    /**
     * Returns the stored count of a tracked event, or -1 when it is not counted.
     * @param eventType
     * @return
     */
    public static int getEventFrequency(int eventType) {
        // Returns -1 both for a type that is not counted and for a missing context. A counted
        // event that was never sent returns 0.
        String eventName = EventNames.getLtvEventName(eventType);
        // The type is mapped to a name first, so the same list that incrementEventFrequency checks
        // decides whether a count exists.
        if (TextUtils.isEmpty(eventName) || !EventNames.ltvPercentEvents.contains(eventName)) {
            Logger.error("Frequency of event " + eventName + " is not counted.");
            return -1;
        }

        Context context = OxAdSdkManager.getInstance().getContext();
        if (context == null) {
            Logger.error("Failed to get context.");
            return -1;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences("PrilaRen_events_frequency", Context.MODE_PRIVATE);
        String key = "frequency_of" + eventName;
        return sharedPreferences.getInt(key, 0);
    }

    public static void logEventWithCommonInfo(String eventName,
                                       Bundle bundle) {
        // A null bundle is replaced so that callers may pass null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        Context context = OxAdSdkManager.getInstance().getContext();
        if (context != null) {
            bundle.putString("Version", getAppVersionName(context));
            int connectionType = getConnectionType(context);
            int isNetworkConnected = isNetworkConnected(context);
            bundle.putInt("NetworkType", connectionType);
            bundle.putInt("NetworkState", isNetworkConnected);
            // Session_ID, IsSdkReady and Mediation are added only when a context exists, whereas
            // createBaseBundle always writes Session_ID.
            bundle.putLong("Session_ID",OxAdSdkManager.getInstance().getSessionID());
            bundle.putBoolean("IsSdkReady", OxAdSdkManager.getInstance().isSdkInitialed());
            bundle.putString("Mediation", OxAdSdkManager.getInstance().getMediationPlatform(context));
        }
        // This goes straight to sendEvent, so the remote level filter does not apply; only the
        // format ban check does. The send also runs on the caller's thread.
        sendEvent(eventName, bundle);
    }

    /**
     * All values are put directly, so null strings are stored as null rather than left out.
     */
    public static void logAdUserValue(String adUnitId,
                                      int count,
                                      float value,
                                      boolean isNewPeriod,
                                      String order,
                                      String function,
                                      float factor) {
        Bundle bundle = new Bundle();
        bundle.putString("adUnitIdentifier",adUnitId);
        bundle.putInt("count",count);
        bundle.putFloat("value",value);
        bundle.putBoolean("isNewPeriod",isNewPeriod);
        bundle.putString("order", order);
        bundle.putString("function", function);
        bundle.putFloat("factor", factor);

        dispatchEvent("Ad_User_Value",bundle);
    }

    public static void logAdUserValueError(String order,
                                           String function,
                                           String error) {
        Bundle bundle = new Bundle();
        bundle.putString("order", order);
        bundle.putString("function", function);
        // Only the error is checked for empty; order and function are stored even when null.
        if (!TextUtils.isEmpty(error)) {
            bundle.putString("error", error);
        }

        dispatchEvent("Ad_User_Value_Error",bundle);
    }

    /**
     * Most string fields in this class go through here, so the empty-value rule and the
     * ensureSafelyValue step apply to them in one place.
     */
    public static void putSafeString(Bundle bundle, String key, String value) {
        // Null or empty values leave the key out instead of storing an empty string.
        if (!TextUtils.isEmpty(value)) {
            bundle.putString(key, AppUtils.ensureSafelyValue(value));
        }
    }

    /**
     * The duration is always written, even when the error is empty and left out.
     */
    public static void putFailedDuration(Bundle bundle, String error, long failedDuration) {
        putSafeString(bundle, "Error", error);
        bundle.putLong("FailedDuration", failedDuration);
    }

    public static void putAdInfo(Bundle bundle, AdEventParams adInfo) {
        // A null ad info leaves the bundle unchanged.
        if (adInfo == null) {
            return;
        }
        // Each string key is left out when empty. Revenue is always written, as 0.0 until
        // setMediationInfo sets it.
        putSafeString(bundle, "Size", adInfo.getMediationType());
        putSafeString(bundle, "AdUnitId", adInfo.getAdUnitId());
        putSafeString(bundle, "NetworkName", adInfo.getMediationName());
        putSafeString(bundle, "WaterfallName", adInfo.getMediationUnit());
        // Example: a new AdEventParams has priority -1 and expireTime -1, so neither
        // NetworkResponses nor LatencyMillis is written until setMediationInfo runs.
        int priority = adInfo.getPriority();
        // A negative value is treated as unset, and the key is left out.
        if (priority >= 0) {
            bundle.putInt("NetworkResponses", priority);
        }
        long expireTime = adInfo.getExpireTime();
        if (expireTime >= 0) {
            bundle.putLong("LatencyMillis", expireTime);
        }
        putSafeString(bundle, "CreativeId", adInfo.getCurrency());
        bundle.putDouble("Revenue", adInfo.getRevenue());
    }

    /**
     * All seven values are strings that go through putSafeString, so empty ones are dropped rather
     * than sent blank.
     */
    public static void logAdUserValueHit(String adUnitName,
                                         String adUnitId,
                                         String isHit,
                                         String reason,
                                         String userValue,
                                         String high,
                                         String low) {
        Bundle bundle = new Bundle();
        putSafeString(bundle, "AdUnitName", adUnitName);
        putSafeString(bundle, "adUnitIdentifier", adUnitId);
        putSafeString(bundle, "isHit", isHit);
        putSafeString(bundle, "reason", reason);
        putSafeString(bundle, "userValue", userValue);
        putSafeString(bundle, "high", high);
        putSafeString(bundle, "low", low);

        dispatchEvent("Ad_User_Value_Hit", bundle);
    }

    public static void logSdkExceptionFallback(String where, String exceptionType, String message, String fallback) {
        Bundle bundle = new Bundle();
        putSafeString(bundle, "where", where);
        putSafeString(bundle, "errorType", exceptionType);
        // Only the message is cut to 50 bytes; where, errorType and fallback are stored at full
        // length.
        putSafeString(bundle, "error", safeTruncate(message));
        putSafeString(bundle, "fallback", fallback);
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());

        dispatchEvent("Sdk_Exception_Fallback", bundle);
    }

    public static void logConfigVersionState(String defaultVersion,
                                             String segmentId,
                                             String remoteVersion,
                                             String source,
                                             String changeType,
                                             boolean isReviewing,
                                             String ruleType) {
        Bundle bundle = new Bundle();
        putSafeString(bundle, "Version", defaultVersion);
        putSafeString(bundle, "SegmentId", segmentId);
        putSafeString(bundle, "RemoteVersion", remoteVersion);
        putSafeString(bundle, "Source", source);
        putSafeString(bundle, "ChangeType", changeType);
        bundle.putBoolean("isReviewing", isReviewing);
        putSafeString(bundle, "RuleType", ruleType);
        // Session_ID is added here directly because this bundle is not built by createBaseBundle.
        bundle.putLong("Session_ID", OxAdSdkManager.getInstance().getSessionID());

        dispatchEvent("Config_Version_State", bundle);
    }

    /**
     * The old and new ids arrive as ready-made strings and are left out when empty.
     */
    public static void logConfigChangeTips(final AdInstance params, String oldIds, String newIds) {
        Bundle bundle = createBaseBundle(params);
        putSafeString(bundle, "OldIds", oldIds);
        putSafeString(bundle, "NewIds", newIds);

        dispatchEvent("Config_Change_Tips", bundle);
    }

    public static void logDeleteExpiredAd(final AdInstance params, int cacheSize, int deleteSize) {
        Bundle bundle = createBaseBundle(params);
        // The int sizes are widened and stored as longs; for example, 3 becomes 3L.
        bundle.putLong("Cache_Size", cacheSize);
        bundle.putLong("Delete_Size", deleteSize);

        dispatchEvent("Delete_Expire_Ad", bundle);
    }

    /**
     * The five state booleans are always written, while the action and showing type strings are
     * left out when empty.
     */
    public static void logBannerShowState(final AdInstance params,
                                          final AdEventParams adInfo,
                                          String action,
                                          String showingType,
                                          boolean shouldShow,
                                          boolean hasContainer,
                                          boolean hasShowingAd,
                                          boolean isBannerReady,
                                          boolean isShowingAdReady) {
        Bundle bundle = createBaseBundle(params);
        putAdInfo(bundle, adInfo);
        putSafeString(bundle, "Placement", params.getExtraInfo());
        putSafeString(bundle, "Action", action);
        putSafeString(bundle, "ShowingType", showingType);
        bundle.putBoolean("shouldShow", shouldShow);
        bundle.putBoolean("hasContainer", hasContainer);
        bundle.putBoolean("hasShowingAd", hasShowingAd);
        bundle.putBoolean("isBannerReady", isBannerReady);
        bundle.putBoolean("isShowingAdReady", isShowingAdReady);

        dispatchEvent("Banner_Show_State", bundle);
    }
}
