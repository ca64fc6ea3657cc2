/*
 * Base for ad-format helpers: it splits a comma-separated ad unit id string, reads retry and
 * cache-size limits from remote config, and keeps a cache of loaded ads ordered by revenue,
 * highest first. Subclasses supply loadAdInternal and isReady. The base calls loadAdInternal from
 * loadAd (after SDK init if needed), from the network listener when connectivity returns while no
 * ad is ready, and from the close and show-fail reload hooks. The constructor registers a network
 * listener for three helper types and a Firebase config callback, and destroyAd removes both, so
 * each helper must be destroyed to leave those registries. In the reload switches read from remote
 * config, an entry of -1 turns a format off.
 */
package com.adsdk.adapter;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.adsdk.android.ads.OxAdSdkManager;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.events.AdEventUtil;
import com.adsdk.android.ads.interstitial.OxInterstitialAdHelper;
import com.adsdk.android.ads.nativead.OxNativeAdHelper;
import com.adsdk.android.ads.rewarded.OxRewardedAdHelper;
import com.adsdk.android.ads.util.AppUtils;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BaseAdHelper {
    /**
     * Delimiter for both the ad unit id string and the reload config strings.
     */
    protected static final String separateChart = ",";
    protected final Map<String, AdUnit> mAdMap = new LinkedHashMap<>();
    private static final String TAG = "OxAdHelper";
    protected Activity mActivity;
    public String adUnitId;
    protected String placement;
    protected String mAdUnitName;
    protected List<String> mAdUnitIds = new ArrayList<>();
    protected boolean mDisplayCalled;
    protected int layers = -1;
    protected long mRequestTimestamp;
    protected long mShowingTimestamp;
    protected boolean isAllFailed = false;
    protected String mAdStatus = "Ad is idle";
    protected long mLastShowFailedTimestamp = 0;
    protected String mNetworkName;
    protected String mCreativeId;
    protected final HashMap<String, String> mMaxExtraParameterMap = new HashMap<>(2);
    protected int mRetryAttempt;
    /**
     * Default retry cap; remote config replaces it only with a positive value.
     */
    protected int mMaxRetryAttempt = 6;
    protected long mTag;
    protected String mErrorCode = "";
    protected String mLoadPlacement;
    protected String mShowPlacement;
    /**
     * Cache cap used by addAd2Cache; 0 means no cap.
     */
    protected int mCacheAdSize = 0;
    /**
     * Read by isOpenDynamic; while that returns true, the cache cap is not applied.
     */
    protected volatile List<String> mDynamicIDs = new ArrayList<>();
    protected volatile String mFloorID;
    protected volatile String mExploredCacheModel;

    private final NetworkChangeListener callback = new NetworkChangeListener() {
        @Override
        public void onNetworkChanged(boolean connectivity) {
            // bit 1: an ad is ready, bit 0: network is connected
            int status = (isReady() ? 1 : 0) << 1 | (connectivity ? 1 : 0);
            AdLog.log(TAG, "ConnectivityEngine Network Change ，connectivity : " + connectivity + ",state : " + status);
            AdLog.log(TAG, "isNetworkAvailable : " + (AppUtils.isNetworkAvailable(mActivity)));
            // Status 0 (no ad, offline) drops pending handler work. Status 1 (no ad, online) drops
            // it and reloads from retry zero if isReload allows. Statuses 2 and 3 (an ad is ready)
            // change nothing. Example: not ready and connected gives 0 << 1 | 1 = 1.
            if (status != 0) {
                if (status == 1) {
                    // removeCallbacksAndMessages(null) drops every pending callback and message on
                    // that handler.
                    ExecutorManager.getInstance().getHandler().removeCallbacksAndMessages(null);
                    if (isReload()) {
                        // Resetting the counter gives this reload the full budget of
                        // mMaxRetryAttempt retries.
                        mRetryAttempt = 0;
                        loadAdInternal(mLoadPlacement, true);
                    }
                }
            } else {
                ExecutorManager.getInstance().getHandler().removeCallbacksAndMessages(null);
            }
        }
    };

    /**
     * Spaces are removed before splitting, so "a, b,c" yields a, b and c. A null or empty id
     * leaves the list empty and mAdUnitName null. The config read and both registrations run here,
     * before subclass constructors finish.
     */
    public BaseAdHelper(Activity activity, String adUnitId) {
        mActivity = activity;
        if (!TextUtils.isEmpty(adUnitId)) {
            String adUnitIDsString = adUnitId.replaceAll(" ", "");
            String[] adUnitIds = adUnitIDsString.split(separateChart);
            mAdUnitIds.addAll(Arrays.asList(adUnitIds));
            this.mAdUnitName = AppUtils.getFirstFiveElements(mAdUnitIds).toString();
        }
        loadRemoteConfig();
        registerNetworkListener();
        registerFirebaseCallback();
    }

    /**
     * Can run again through updateRemoteConfig. A non-positive reload time keeps the current cap,
     * and a negative cache size is clamped to 0.
     */
    public final void loadRemoteConfig() {
        int reloadTimes = OxRemoteConfigHelper.getReloadTime();
        AdLog.log(TAG, "OxRemoteConfigHelper ReloadTime : " + reloadTimes);
        if (reloadTimes > 0) {
            mMaxRetryAttempt = reloadTimes;
        }

        int cacheSize = OxRemoteConfigHelper.getCacheAdSize();
        AdLog.log(TAG, "OxRemoteConfigHelper cacheSize : " + cacheSize);
        mCacheAdSize = Math.max(cacheSize, 0);
    }

    public final void registerNetworkListener() {
        // Only interstitial, rewarded and native helpers listen, so other subclasses never reload
        // on reconnect.
        if (this instanceof OxInterstitialAdHelper || this instanceof OxRewardedAdHelper || this instanceof OxNativeAdHelper) {
            AdLog.log(TAG, "ConnectivityEngine registerNetworkChangeListener");
            ConnectivityEngine.getInstance().registerNetworkChangeListener(callback);
        }
    }

    // Kept so that destroyAd can take it off the manager again.
    private Performable firebaseCallback;

    public final void registerFirebaseCallback() {
        // On each config change it logs this placement's dynamic ids with the add, native-to-inter
        // and disable lists. Interstitial helpers report the interstitial lists and every other
        // helper reports the rewarded ones. Any error is reported instead with all lists null and
        // the error message.
        OxAdSdkManager.getInstance().addFirebaseCallbacks(firebaseCallback = () -> {
            try {
                AdEventUtil.trackFirebaseConfigChangeLog(
                        OxRemoteConfigHelper.getDynamicIDs(getPlacementName()),
                        this instanceof OxInterstitialAdHelper ? OxRemoteConfigHelper.getAddInterIds() : OxRemoteConfigHelper.getAddRVIds(),
                        OxRemoteConfigHelper.getNative2InterIds(),
                        this instanceof OxInterstitialAdHelper ? OxRemoteConfigHelper.getDisableInterIds() : OxRemoteConfigHelper.getDisableRVIds(),
                        null);
            } catch (Throwable t) {
                AdLog.log("onFirebaseConfigChange error : " + t.getMessage());
                AdEventUtil.trackFirebaseConfigChangeLog(
                        null,
                        null,
                        null,
                        null,
                        t.getMessage());
            }
        });
    }

    // Binary search for the position that keeps the list sorted by descending revenue
    public final int findInsertPosition(AdUnit advertisement, CopyOnWriteArrayList<? extends AdUnit> list) {
        // Ties go right: an equal revenue is not greater, so left moves past it and the new ad
        // lands after existing ads of the same revenue. Example: revenues 5,3,3,1 with a new 3
        // return 3. If the list throws mid-search, the position reached so far is returned.
        int left = 0;
        try {
            int right = list.size();

            while (left < right) {
                int mid = (left + right) / 2;
                if (advertisement.getRevenue() > list.get(mid).getRevenue()) {
                    right = mid;
                } else {
                    left = mid + 1;
                }
            }
        } catch (Throwable t) {
            AdLog.log(TAG, t.getMessage());
        }
        return left;
    }

    /**
     * True only when dynamic ids exist, a floor id is set, and that floor id is not among the
     * dynamic ids.
     */
    public boolean isOpenDynamic() {
        return !mDynamicIDs.isEmpty() && !TextUtils.isEmpty(mFloorID) && !mDynamicIDs.contains(mFloorID);
    }

    public abstract void loadAdInternal(String placement, boolean isReload);

    /**
     * Returns false only when this type's entry parses to -1, e.g. "-1,0,0,0" for rewarded. An
     * empty config, an entry count other than four, an unmatched type or a parse failure all give
     * true. Entries are not trimmed, so " -1" fails to parse and also gives true.
     */
    public boolean getIsReload(String type) {
        String disableReload = OxRemoteConfigHelper.getDisableReload();
        AdLog.log(TAG, "OxRemoteConfigHelper disableReload : " + disableReload);

        if (!TextUtils.isEmpty(disableReload)) {
            String[] disableReloadArray = disableReload.split(BaseAdHelper.separateChart);
            String disableByType = "0";
            // config order: rewarded, interstitial, open ads, native
            if (disableReloadArray.length == 4) {
                switch (type) {
                    case "rewarded":
                        disableByType = disableReloadArray[0];
                        break;
                    case "interstitial":
                        disableByType = disableReloadArray[1];
                        break;
                    // The type must be the exact string "opneAds" to pick the third entry.
                    case "opneAds":
                        disableByType = disableReloadArray[2];
                        break;
                    case "native":
                        disableByType = disableReloadArray[3];
                        break;
                }
            }
            try {
                int disableTime = Integer.parseInt(disableByType);
                if (disableTime != -1) {
                    return true;
                }
            } catch (Throwable t) {
                AdLog.log(TAG, t.getMessage());
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Follows the same rules as getIsReload, over a two-entry config; any type other than rewarded
     * or interstitial reads "0" and returns true.
     */
    public boolean getIsCloseReload(String type) {
        String disableReload = OxRemoteConfigHelper.getDisableCloseReload();
        AdLog.log(TAG, "OxRemoteConfigHelper disableIsCloseReload : " + disableReload);

        if (!TextUtils.isEmpty(disableReload)) {
            String[] disableReloadArray = disableReload.split(BaseAdHelper.separateChart);
            String disableByType = "0";
            // config order: rewarded, interstitial
            if (disableReloadArray.length == 2) {
                switch (type) {
                    case "rewarded":
                        disableByType = disableReloadArray[0];
                        break;
                    case "interstitial":
                        disableByType = disableReloadArray[1];
                        break;
                }
            }
            try {
                int disableTime = Integer.parseInt(disableByType);
                if (disableTime != -1) {
                    return true;
                }
            } catch (Throwable t) {
                AdLog.log(TAG, t.getMessage());
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Base returns false, so the network listener never reloads unless a subclass overrides this.
     */
    public boolean isReload() {
        return false;
    }

    /**
     * Base returns false, so reloadOnAdClose does nothing unless a subclass overrides this.
     */
    public boolean isCloseReload() {
        return false;
    }

    /**
     * Reloads with the placement field, and only when close reload is on and the network is
     * available.
     */
    public void reloadOnAdClose(String type) {
        AdLog.log("reloadOnAdClose isNetworkAvailable : " + (AppUtils.isNetworkAvailable(mActivity)));
        if (!isCloseReload() || !AppUtils.isNetworkAvailable(mActivity)) {
            return;
        }
        loadAdInternal(placement, true);
    }

    /**
     * Unlike close reload, this checks no config switch, only network availability.
     */
    public void reloadOnAdShowFail() {
        AdLog.log("reloadOnAdShowFail isNetworkAvailable : " + (AppUtils.isNetworkAvailable(mActivity)));
        if (!AppUtils.isNetworkAvailable(mActivity)) {
            return;
        }
        loadAdInternal(placement, true);
    }

    /**
     * Sets keywords before any load. If the SDK is not yet initialized, the load waits for the
     * initialize callback.
     */
    public void loadAd(String placement) {
        KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();
        if (OxAdSdkManager.getInstance().isSdkInitialed()) {
            loadAdInternal(placement, false);
        } else {
            OxAdSdkManager.getInstance().initialize(mActivity, () -> {
                loadAdInternal(placement, false);
            });
        }
    }

    public abstract boolean isReady();

    public void setSegment() {

    }

    /**
     * Gives milliseconds since the given wall-clock timestamp, so a start of 0 gives the time
     * since the epoch.
     */
    public long getDuration(long mStartTimestamp) {
        return System.currentTimeMillis() - mStartTimestamp;
    }

    /**
     * Appends the current status and stamps the failure time; e.g. "No fill" with the default
     * status gives "No fill, Reason: Ad is idle". A null message returns null without stamping.
     */
    public String appendLimitation(String errorMessage) {
        if (errorMessage == null) {
            return null;
        }
        String newErrorMessage = errorMessage + ", Reason: " + mAdStatus;
        mLastShowFailedTimestamp = System.currentTimeMillis();
        return newErrorMessage;
    }

    /**
     * Subclasses that override this need to call it, or the helper stays in both registries.
     */
    public void destroyAd() {
        ConnectivityEngine.getInstance().unregisterNetworkChangeListener(callback);
        OxAdSdkManager.getInstance().removeFirebaseCallbacks(firebaseCallback);
    }

    public void updateRemoteConfig() {
        loadRemoteConfig();
    }

    /**
     * A null error clears the show-failure timestamp that appendLimitation sets; any other value
     * leaves it.
     */
    public void clientInvokingShowAd(String placement, String error) {
        if (null == error) {
            mLastShowFailedTimestamp = 0;
        }
    }

    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
    }

    /**
     * Sorts a copy by revenue, highest first, then replaces the list's contents with it.
     */
    public <T extends AdUnit> void sortCacheAds(CopyOnWriteArrayList<T> cache) {
        CopyOnWriteArrayList<T> newCache = new CopyOnWriteArrayList<>(cache);
        Collections.sort(newCache, (a, b) -> Double.compare(b.getRevenue(), a.getRevenue()));
        cache.clear();
        cache.addAll(newCache);
    }

    /**
     * Looks only at the first entry with the same ad unit id. A new ad with higher or equal
     * revenue replaces that entry; a lower one is dropped and nothing is inserted.
     */
    public <T extends AdUnit> void addAd2Cache(T advertisement, CopyOnWriteArrayList<T> cache) {
        String adId = advertisement.getAdUnitId();
        AdLog.log(TAG, "addAd2Cache " + adId + " Layers " + advertisement.getLayers() + ", Revenue == " + advertisement.getRevenue());

        AdUnit existingAd = null;
        int n = -1;
        for (int i = 0; i < cache.size(); i++) {
            AdUnit ad = cache.get(i);
            if (adId.equals(ad.getAdUnitId())) {
                existingAd = ad;
                n = i;
                break;
            }
        }

        if (existingAd != null) {
            // Equal revenue counts as better, so the passed ad replaces an entry of the same
            // revenue.
            if (advertisement.getRevenue() >= existingAd.getRevenue()) {
                cache.remove(n);
                AdEventUtil.trackReplaceAdEvent(advertisement.getAdFormat(), existingAd.getAdUnitId(),
                        advertisement.getAdUnitId(), existingAd.getRevenue(), advertisement.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                AdLog.log(TAG, "Replaced higher revenue ad: " + adId + ", New Revenue: " + advertisement.getRevenue());
            } else {
                AdLog.log(TAG, "Skip caching due to lower or equal revenue: " + adId);
                return;
            }
        }

        // Inserting at this position keeps descending order, with ties placed after equal entries.
        int insertPosition = findInsertPosition(advertisement, cache);
        cache.add(insertPosition, advertisement);
        AdLog.log(TAG, "addAd2Cache " + adId + " insertPosition == " + insertPosition);

        // Example: with a cap of 2, revenues 5,3 and a new 4 give 5,4,3, and the 3 is removed.
        // Each call removes at most one entry. While isOpenDynamic is true or the cap is 0, the
        // cache can grow without limit.
        if (!isOpenDynamic() && mCacheAdSize > 0 && cache.size() > mCacheAdSize) {
            AdUnit lowestRevenueAd = cache.remove(cache.size() - 1);
            AdEventUtil.trackDeleteExpireAdEvent(
                    advertisement.getAdFormat(),
                    lowestRevenueAd.toString(),
                    placement,
                    mTag,
                    cache.size(),
                    1
            );
            AdLog.log(TAG, "Removed lowest revenue ad: " + lowestRevenueAd.getAdUnitId() +
                    ", Revenue: " + lowestRevenueAd.getRevenue());
        }
    }

    /**
     * Sends both the passed placement and the helper's own placement field, with the current
     * layers and tag.
     */
    public void trackAdAdapterRequest(String placement) {
        AdEventUtil.trackAdAdapterRequestEvent(placement, adUnitId, this.placement, layers, mTag);
    }

    /**
     * Returns the name built in the constructor, which the Firebase callback also uses as the key
     * for dynamic ids.
     */
    public String getPlacementName() {
        return mAdUnitName;
    }

    /**
     * Linear scan by ad unit id; entries with a null id never match, so a null adId matches
     * nothing.
     */
    public <T extends AdUnit> boolean containsAd(String adId, CopyOnWriteArrayList<T> cache) {
        boolean containsAd = false;
        for (AdUnit currentAd : cache) {
            if (currentAd.getAdUnitId() != null && currentAd.getAdUnitId().equals(adId)) {
                containsAd = true;
                break;
            }
        }
        return containsAd;
    }
}
