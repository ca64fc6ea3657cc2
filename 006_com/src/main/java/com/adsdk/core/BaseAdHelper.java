package com.adsdk.core;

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

/**
 * Base for the ad helpers. It holds the comma-separated unit ids, the retry and cache limits from
 * remote config, and a network listener that restarts loading. Subclasses supply loading,
 * readiness and the reload switches.
 */
public abstract class BaseAdHelper {
    private static final String TAG = "OxAdHelper";
    protected static final String separateChart = ",";
    protected final Map<String, AdTask> mAdMap = new LinkedHashMap<>();
    public String adUnitId;
    protected Activity mActivity;
    protected String placement;
    protected String mAdUnitName;
    protected int layers = -1;
    protected boolean isAllFailed = false;
    protected boolean mDisplayCalled;
    protected long mRequestTimestamp;
    protected long mShowingTimestamp;
    protected String mLoadPlacement;
    protected String mShowPlacement;
    protected String mAdStatus = "Ad is idle";
    protected long mLastShowFailedTimestamp = 0L;
    protected String mNetworkName;
    protected String mCreativeId;
    protected final HashMap<String, String> mMaxExtraParameterMap = new HashMap<>(2);

    protected int mRetryAttempt;
    protected int mMaxRetryAttempt = 6;
    protected long mTag;
    protected String mErrorCode = "";
    protected int mCacheAdSize = 0;

    protected volatile List<String> mExploredIDs = new ArrayList<>();
    protected volatile String mPangleID;
    protected volatile String mAlternateIDs;
    protected volatile String mAlternatePlacement;
    protected volatile String mFloorID;
    protected volatile String mExploredCacheModel;

    /**
     * A null or empty id string leaves mAdUnitIds empty and mAdUnitName null. Spaces are stripped
     * before splitting, so " a, b" gives ["a", "b"]. An inner empty field is kept, so "a,,b" gives
     * ["a", "", "b"].
     */
    public BaseAdHelper(Activity activity, String adUnitIdString) {
        mActivity = activity;
        if (!TextUtils.isEmpty(adUnitIdString)) {
            adUnitIdString = adUnitIdString.replaceAll(" ", "");
            String[] ids = adUnitIdString.split(",");
            // mAdUnitIds is declared further down, but field initializers run before the
            // constructor body, so the list already exists here.
            mAdUnitIds.addAll(Arrays.asList(ids));
            mAdUnitName = AppUtils.getFirstFiveElements(mAdUnitIds).toString();
        }
        // Remote config is read before any listener is registered, so a reload started by a
        // callback already sees the configured retry and cache limits.
        loadRemoteConfig();
        registerNetworkListener();
        registerFirebaseListener();
        initAppCallbacks();
    }

    public final void initAppCallbacks() {
        if (mActivity == null) return;
        ReliableAdCloser appCallbacks = ReliableAdCloser.getInstance();
        appCallbacks.registerLifecycleCallbacks(mActivity.getApplication());
    }

    /**
     * A reload time of zero or less keeps the current mMaxRetryAttempt, which starts at 6. A
     * negative cache size becomes 0, which turns off cache trimming in addAd2Cache.
     */
    public final void loadRemoteConfig() {
        int maxRetryAttempt = OxRemoteConfigHelper.getReloadTime();
        AdLog.logDebug(TAG, "OxRemoteConfigHelper ReloadTime : " + maxRetryAttempt);
        if (maxRetryAttempt > 0) mMaxRetryAttempt = maxRetryAttempt;
        int cacheAdSize = OxRemoteConfigHelper.getCacheAdSize();
        AdLog.logDebug(TAG, "OxRemoteConfigHelper cacheSize : " + cacheAdSize);
        mCacheAdSize = Math.max(cacheAdSize, 0);
    }

    protected List<String> mAdUnitIds = new ArrayList<>();

    private final NetworkStateListener callback = new NetworkStateListener() {
        @Override
        public void onNetworkChanged(boolean isNetworkConnected) {
            // Bit 0x01 means connected and bit 0x02 means an ad is ready. Only state 1 (connected,
            // nothing ready) reloads. States 2 and 3 do nothing, and state 0 clears pending work.
            int state = 0;
            if (isReady()) {
                state |= 0x02;
            }
            if (isNetworkConnected) {
                state |= 0x01;
            }
            AdLog.logDebug(TAG, "ConnectivityEngine Network Change ，connectivity : " + isNetworkConnected + ",state : " + state);
            AdLog.logDebug(TAG, "isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));

            if (state != 0) {
                // Connected while no ad is ready
                if (state == 1) {
                    // removeCallbacksAndMessages(null) drops every pending callback and message on
                    // that handler, including ones other code posted.
                    ThreadHandlers.getInstance().getMainHandler().removeCallbacksAndMessages(null);
                    if (isReload()) {
                        // The retry counter is reset so the reload starts a fresh retry sequence.
                        mRetryAttempt = 0;
                        loadAdInternal(mLoadPlacement, true);
                    }
                }
            } else {
                ThreadHandlers.getInstance().getMainHandler().removeCallbacksAndMessages(null);
            }
        }
    };

    public final void registerNetworkListener() {
        // Only interstitial, rewarded and native helpers register; every other subclass returns
        // without listening.
        if (!(this instanceof OxInterstitialAdHelper || this instanceof OxRewardedAdHelper || this instanceof OxNativeAdHelper)) {
            return;
        }
        AdLog.logDebug(TAG, "ConnectivityEngine registerNetworkChangeListener");
        // Only trigger the ad reload mechanism if the current ad is not ready.
        ConnectivityEngine.getInstance().addListener(callback);
    }

    // Kept so that destroyAd can take it off the manager again.
    private Task firebaseCallback;

    public final void registerFirebaseListener() {
        // Track the remote config whenever Firebase reports a change
        OxAdSdkManager.getInstance().addFirebaseCallbacks(firebaseCallback = () -> {
            try {
                AdEventUtil.trackFirebaseConfigChangeLog(OxRemoteConfigHelper.getExploredConfig(getPlacementName()),
                        this instanceof OxInterstitialAdHelper ? OxRemoteConfigHelper.getAddInterIds() : OxRemoteConfigHelper.getAddRVIds(),
                        OxRemoteConfigHelper.getNative2InterIds(),
                        this instanceof OxInterstitialAdHelper ? OxRemoteConfigHelper.getDisableInterIds() : OxRemoteConfigHelper.getDisableRVIds(),
                        null
                );
            } catch (Throwable e) {
                AdLog.logDebug("onFirebaseConfigChange error : " + e.getMessage());
                // If reading the config throws, one change event is still sent, with null configs
                // and only the error message.
                AdEventUtil.trackFirebaseConfigChangeLog(null, null, null, null, e.getMessage());
            }
        });
    }

    /**
     * Binary search for the position that keeps the list in descending revenue order.
     *
     * @param x    AdTask
     * @param list List of ads {@link List}
     * @return int
     */
    public final int findInsertIndex(AdTask x, CopyOnWriteArrayList list) {
        // The list must already be sorted by descending revenue. The result is the first slot
        // whose revenue is strictly lower than x's, so x goes after every equal ad. Example:
        // revenues [5, 3, 3, 1] and x = 3 give 3. If get throws, the partial left bound is
        // returned.
        int left = 0;
        try {
            int right = list.size();
            while (left < right) {
                int mid = (left + right) / 2;
                if (x.getRevenue() > ((AdTask) list.get(mid)).getRevenue()) {
                    right = mid;
                } else {
                    left = mid + 1;
                }
            }
        } catch (Throwable e) {
            AdLog.logDebug(TAG, e.getMessage());
        }
        return left;
    }

    /**
     * Determine if Layer Flow should be opened.
     *
     * @return boolean boolean
     */
    public boolean isOpenExplored() {
        // This is true only when explored ids exist, a floor id is set, and the floor id is not
        // itself one of the explored ids.
        return !mExploredIDs.isEmpty() && !TextUtils.isEmpty(mFloorID) && !mExploredIDs.contains(mFloorID);
    }

    /**
     * Determine if Pangle bidding should be opened.
     *
     * @return boolean
     */
    public boolean isOpenPangleBidding() {
        return !TextUtils.isEmpty(mPangleID);
    }

    /**
     * Whether to enable alternative search strategy
     *
     * @return true -> open false -> close
     */
    public boolean isOpenAlternate() {
        return !TextUtils.isEmpty(mAlternateIDs) && !TextUtils.isEmpty(mAlternatePlacement);
    }

    /**
     * Determine if the ad needs to be reloaded.
     *
     * @param adType ad type
     * @return boolean true -> ad needs to be reloaded false -> ad doesn't need to be reloaded
     */
    public boolean getIsReload(String adType) {
        // The config has the form "rewarded,interstitial,opneAds,native" and must have exactly 4
        // fields; adType must match those strings as spelled. Only a parsed -1 disables reload. An
        // empty config, a wrong field count, an unknown type or an unparsable field such as " -1"
        // all return true. Example: "-1,0,0,0" disables only rewarded.
        String disableValue = "0";
        String disableReload = OxRemoteConfigHelper.getDisableReload();
        AdLog.logDebug(TAG, "OxRemoteConfigHelper disableReload : " + disableReload);
        if (!TextUtils.isEmpty(disableReload)) {
            String[] disableValues = disableReload.split(separateChart);
            if (disableValues.length == 4) {
                switch (adType) {
                    case "opneAds":
                        disableValue = disableValues[2];
                        break;
                    case "native":
                        disableValue = disableValues[3];
                        break;
                    case "rewarded":
                        disableValue = disableValues[0];
                        break;
                    case "interstitial":
                        disableValue = disableValues[1];
                        break;
                }
            }
            int value;
            try {
                value = Integer.parseInt(disableValue);
            } catch (Throwable e) {
                AdLog.logDebug(TAG, e.getMessage());
                return true;
            }
            if (value != -1) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Determine if the ad needs to be reloaded after close.
     *
     * @param adType ad type
     * @return true:need false:not need
     */
    public boolean getIsCloseReload(String adType) {
        // Same rule with two fields, "rewarded,interstitial". Only -1 disables, and anything
        // malformed returns true.
        String disableValue = "0";
        String disableReload = OxRemoteConfigHelper.getDisableCloseReload();
        AdLog.logDebug(TAG, "OxRemoteConfigHelper disableIsCloseReload : " + disableReload);
        if (!TextUtils.isEmpty(disableReload)) {
            String[] disableValues = disableReload.split(separateChart);
            if (disableValues.length == 2) {
                switch (adType) {
                    case "rewarded":
                        disableValue = disableValues[0];
                        break;
                    case "interstitial":
                        disableValue = disableValues[1];
                        break;
                }
            }
            int value;
            try {
                value = Integer.parseInt(disableValue);
            } catch (Throwable e) {
                AdLog.logDebug(TAG, e.getMessage());
                return true;
            }
            if (value != -1) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Reloads the ad after it is closed when close reload is enabled and the network is available.
     *
     * @param placement placement
     */
    public void reloadOnAdClose(String placement) {
        AdLog.logDebug("reloadOnAdClose isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        if (isCloseReload() && AppUtils.isNetworkAvailable(mActivity)) {
            loadAdInternal(this.placement, true);
        }
    }

    /**
     * Reloading on ad display failure
     */
    public void reloadOnAdShowFail() {
        AdLog.logDebug("reloadOnAdShowFail isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        if (!AppUtils.isNetworkAvailable(mActivity)) return;
        loadAdInternal(this.placement, true);
    }

    /**
     * Determine if ads should be reloaded
     *
     * @return true:need false:not need
     */
    public boolean isReload() {
        // The base returns false, so the network listener never reloads unless a subclass
        // overrides this.
        return false;
    }

    public boolean isCloseReload() {
        // The base returns false, so reloadOnAdClose does nothing unless a subclass overrides
        // this.
        return false;
    }

    /**
     * Main interface for loading ads.
     *
     * @param placement placement
     * @see #loadAdInternal
     */
    public void loadAd(String placement) {
        // Keywords are set before every load. If the SDK is not initialized yet, the load runs
        // from the init callback instead.
        KeywordsAndUserPropertiesManager.getInstance().configApplovinKeywords();
        if (OxAdSdkManager.getInstance().isSdkInitialed()) {
            loadAdInternal(placement, false);
        } else {
            OxAdSdkManager.getInstance().initialize(mActivity, () -> loadAdInternal(placement, false));
        }
    }

    public void setSegment() {
    }

    /**
     * Get the duration value
     *
     * @return long
     */
    public long getDuration(long startTime) {
        return System.currentTimeMillis() - startTime;
    }

    /**
     * Amend limits
     *
     * @param msg Current limit information
     * @return String
     */
    public String appendLimitation(String msg) {
        // A null message returns null and leaves the failure timestamp untouched. Any other
        // message records the current time as the last show failure.
        if (msg == null) return null;
        String limitMsg = msg + ", Reason: " + mAdStatus;
        mLastShowFailedTimestamp = System.currentTimeMillis();
        return limitMsg;
    }

    public abstract void loadAdInternal(String placement, boolean needCheckLimitation);

    public void destroyAd() {
        ConnectivityEngine.getInstance().removeListener(callback);
        OxAdSdkManager.getInstance().removeFirebaseCallbacks(firebaseCallback);
    }

    public abstract boolean isReady();

    /**
     * Reload the remote config.
     */
    public void updateRemoteConfig() {
        loadRemoteConfig();
    }

    /**
     * The client calls the ad display API
     *
     * @param placement place
     * @param msg       Current limit information
     */
    public void clientInvokingShowAd(String placement, String msg) {
        if (msg == null) {
            // A show request with no limitation message clears the last show-failure time.
            mLastShowFailedTimestamp = 0L;
        }
    }

    /**
     * Set additional parameters for MAX
     *
     * @param key   key
     * @param value value
     */
    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
    }

    /**
     * Sorts the cached ad list based on revenue in descending order
     * This method creates a new CopyOnWriteArrayList, sorts it using a comparator
     * that compares ad revenues in descending order, and then replaces the original
     * list's contents with the sorted list.
     *
     * @param <T>      The type of ad tasks, must extend AdTask
     * @param adList   The CopyOnWriteArrayList containing ads to be sorted
     * @see AdTask#getRevenue()
     */
    public <T extends AdTask> void sortCacheAds(CopyOnWriteArrayList<T> adList) {
        // The sort is stable, so ads with equal revenue keep their order. Between clear and
        // addAll, concurrent readers can see a partly filled list.
        CopyOnWriteArrayList<T> sortedList = new CopyOnWriteArrayList<>(adList);
        Collections.sort(sortedList, (t1, t2) -> Double.compare(t2.getRevenue(), t1.getRevenue()));
        adList.clear();
        adList.addAll(sortedList);
    }

    /**
     * Inserts a new ad into the cache list based on its revenue.
     * This method performs the following operations:
     * 1. Checks for existing ads with the same ID and compares revenues
     * 2. Replaces the existing ad if the new one has higher or equal revenue
     * 3. Inserts the new ad based on its revenue ranking
     * 4. Keeps the cache within mCacheAdSize when the explored model is not open
     *
     * @param <T>    The type of ad, must extend AdTask
     * @param ad     The ad task to be inserted into the cache
     * @param adList The list of cached ads
     * @see #findInsertIndex(AdTask, CopyOnWriteArrayList)
     */
    public <T extends AdTask> void addAd2Cache(T ad, CopyOnWriteArrayList<T> adList) {
        // The ad's unit id must be non-null, because equals is called on it. Only the first cached
        // ad with the same id is compared.
        String id = ad.getAdUnitId();
        AdLog.logDebug(TAG, "addAd2Cache " + id + " Layers " + ad.getFrequency() + ", Revenue == " + ad.getRevenue());

        int index = -1;
        AdTask existingAd = null;
        // Check for the same ad id and compare revenue
        for (int i = 0; i < adList.size(); i++) {
            AdTask existing = adList.get(i);
            if (id.equals(existing.getAdUnitId())) {
                index = i;
                existingAd = existing;
                break;
            }
        }

        // If there is an existing ad with the same id, compare revenue
        if (existingAd != null) {
            // Equal revenue also replaces the cached ad.
            if (ad.getRevenue() >= existingAd.getRevenue()) {
                adList.remove(index);
                AdEventUtil.trackReplaceAdEvent(ad.getPlacement(), existingAd.getAdUnitId(),
                        ad.getAdUnitId(), existingAd.getRevenue(), ad.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                AdLog.logDebug(TAG, "Replaced higher revenue ad: " + id + ", New Revenue: " + ad.getRevenue());
            } else {
                AdLog.logDebug(TAG, "Skip caching due to lower or equal revenue: " + id);
                return;
            }
        }

        // Insert a new ad based on revenue
        int insertIndex = findInsertIndex(ad, adList);
        // The insert relies on adList already being in descending revenue order.
        adList.add(insertIndex, ad);
        AdLog.logDebug(TAG, "addAd2Cache " + id + " insertPosition == " + insertIndex);

        // Remove the ad with the lowest revenue only when the ExploredModel is not open
        if (!isOpenExplored() && mCacheAdSize > 0 && adList.size() > mCacheAdSize) {
            // At most one ad is dropped per call: the last one, which has the lowest revenue and
            // may be the ad just added. Example: limit 2 with [5, 3] and a new ad at 1 leaves [5,
            // 3].
            AdTask removedAd = adList.remove(adList.size() - 1);
            AdEventUtil.trackDeleteExpireAdEvent(ad.getPlacement(), removedAd.toString(),
                    placement, mTag, adList.size(), 1);
            AdLog.logDebug(TAG, "Removed lowest revenue ad: " + removedAd.getAdUnitId() +
                    ", Revenue: " + removedAd.getRevenue());
        }
    }

    /**
     * Track ad adapter request
     *
     * @param format ad format
     */
    public void trackAdAdapterRequest(String format) {
        AdEventUtil.trackAdAdapterRequestEvent(format, adUnitId, placement, layers, mTag);
    }

    /**
     * Get placement name
     *
     * @return placement name
     */
    public String getPlacementName() {
        return mAdUnitName;
    }

    /**
     * Checks if the spare ad already exists in the spare ad cache list based on the adUnitId.
     * This method iterates through the list of spare ads and compares the adUnitId of each
     * spare ad with the provided adUnitId parameter.
     *
     * @should return true when cached ad is not null and adUnitId matched
     * @should return false when CacheList is empty and adUnitId not matched
     * @should return false when cached ad adUnitID is null and adUnitId not matched
     *
     * @param adUnitId The adUnitId to be checked for existence in the spare ad cache list
     * @param list     The cached ads to search
     * @return boolean if the spare ad exists, false otherwise
     */
    public <T extends AdTask> boolean containsAd(String adUnitId, CopyOnWriteArrayList<T> list) {
        // Ads with a null unit id are skipped. A null adUnitId argument always returns false.
        for (AdTask ad : list) {
            if (ad.getAdUnitId() != null && ad.getAdUnitId().equals(adUnitId))
                return true;
        }
        return false;
    }
}
