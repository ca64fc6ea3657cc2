/*
 * Shared base for ad helpers: parses a comma-separated list of ad unit ids, reads retry and cache
 * limits from remote config, and on construction registers a network listener, a Firebase config
 * callback and a lifecycle closer, which destroyAd later removes. Subclasses implement
 * loadAdInternal and isReady; the base supplies the revenue-ordered cache logic (findInsertIndex,
 * addAd2Cache, sortCacheAds) that keeps each cache list sorted from highest to lowest revenue with
 * one ad per unit id. The network callback and the close and show-fail reload hooks all re-enter
 * loading through loadAdInternal.
 */
package com.adsdk.admob;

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

    private static final String TAG = "OxAdHelper";

    protected Activity mActivity;

    /**
     * 存储所有自定义的广告对象，key为广告单元ID，value为广告对象
     */
    protected final Map<String, BaseAd> mAdMap = new LinkedHashMap<>();

    /**
     * Filled once in the constructor from the comma-separated id string, in the given order; it
     * stays empty when that string is null or empty.
     */
    protected List<String> mAdUnitIds = new ArrayList<>();

    /**
     * Built from at most the first five unit ids; it stays null when no ids are given, and
     * getPlacementName returns it.
     */
    protected String mAdUnitName;

    public String adUnitId;

    protected String placement;

    protected int layers = -1;

    protected boolean isAllFailed = false;

    protected boolean mDisplayCalled;

    protected long mRequestTimestamp;

    protected long mShowingTimestamp;

    protected String mLoadPlacement;

    protected String mShowPlacement;

    protected String mAdStatus = "Ad is idle";

    protected long mLastShowFailedTimestamp = 0;

    protected String mNetworkName;


    protected String mCreativeId;
    protected final HashMap<String, String> mMaxExtraParameterMap = new HashMap<>(2);

    protected int mRetryAttempt;

    /**
     * Defaults to 6; readRemoteConfig replaces it only when the remote reload time is positive.
     */
    protected int mMaxRetryAttempt = 6;

    protected final static String separateChart = ",";
    protected long mTag;

    protected String mErrorCode = "";
    /**
     * Upper bound on cached ads used by addAd2Cache; 0 means no limit, and negative remote values
     * are clamped to 0.
     */
    protected int mCacheAdSize = 0;
    /**
     * Together with mFloorID, decides whether explored mode is on (see isOpenExplored).
     */
    protected volatile List<String> mExploredIDs = new ArrayList<>();

    protected volatile String mPangleID;

    protected volatile String mAlternateIDs;

    protected volatile String mAlternatePlacement;

    protected volatile String mFloorID;

    protected volatile String mExploredCacheModel;
    /**
     * 构造函数，初始化广告辅助对象。
     *
     * @param activity   Activity 对象。
     * @param adUnitIds  广告单元ID字符串。
     */
    public BaseAdHelper(Activity activity, String adUnitIds) {
        // Example: " a, b,c" loses its spaces and splits into [a, b, c]. The remote config is read
        // before the listeners are registered, so the retry and cache limits are already set by
        // the time any callback can fire.
        this.mActivity = activity;
        if (!TextUtils.isEmpty(adUnitIds)) {
            String tempStrIds = adUnitIds.replaceAll(" ", "");
            String[] idArrays = tempStrIds.split(separateChart);
            mAdUnitIds.addAll(Arrays.asList(idArrays));
            mAdUnitName = AppUtils.getFirstFiveElements(mAdUnitIds).toString();
        }
        readRemoteConfig();
        registerNetworkListener();
        registerFirebaseCallback();
        registerLifecycle();
    }

    /**
     * With no activity nothing is started; otherwise the closer is started on the application
     * context.
     */
    public final void registerLifecycle() {
        if (mActivity == null) return;
        ReliableAdCloser.getInstance().start(mActivity.getApplication());
    }

    /**
     * A reload time of 0 or below keeps the current mMaxRetryAttempt. Example: a remote cache size
     * of -3 becomes 0, which turns off the cache cap.
     */
    public final void readRemoteConfig() {
        int reloadTime = OxRemoteConfigHelper.getReloadTime();
        AdLogger.log(TAG, "OxRemoteConfigHelper ReloadTime : " + reloadTime);
        if (reloadTime > 0) {
            mMaxRetryAttempt = reloadTime;
        }

        int cacheSize = OxRemoteConfigHelper.getCacheAdSize();
        AdLogger.log(TAG, "OxRemoteConfigHelper cacheSize : " + cacheSize);
        mCacheAdSize = Math.max(cacheSize, 0);
    }

    /**
     * Only interstitial, rewarded and native helpers get network-change callbacks; other
     * subclasses never react to connectivity.
     */
    public final void registerNetworkListener() {
        if (this instanceof OxInterstitialAdHelper || this instanceof OxRewardedAdHelper || this instanceof OxNativeAdHelper) {
            AdLogger.log(TAG, "ConnectivityEngine registerNetworkChangeListener");
            ConnectivityEngine.getInstance().addNetworkChangeCallback(callback);
        }
    }


    // Kept so that destroyAd can take it off the manager again.
    private FirebaseCallback firebaseCallback;

    /**
     * On each Firebase config change, the callback reads this placement's explored config plus the
     * add, native-to-interstitial and disable id settings. It picks the interstitial lists for
     * interstitial helpers and the rewarded lists for all others, then logs everything in one
     * event. A failure is logged through the same event, carrying only the error message.
     */
    public final void registerFirebaseCallback() {
        OxAdSdkManager.getInstance().addFirebaseCallbacks(firebaseCallback = () -> {
            try {
                List<String> pangleField = OxRemoteConfigHelper.getExploredConfig(getPlacementName());

                List<String> add = this instanceof OxInterstitialAdHelper ? OxRemoteConfigHelper.getAddInterIds() : OxRemoteConfigHelper.getAddRVIds();

                String max2Inter = OxRemoteConfigHelper.getNative2InterIds();

                String disable = this instanceof OxInterstitialAdHelper ? OxRemoteConfigHelper.getDisableInterIds() : OxRemoteConfigHelper.getDisableRVIds();

                AdEventUtil.trackFirebaseConfigChangeLog(pangleField, add, max2Inter, disable, null);

            } catch (Throwable throwable) {
                AdLogger.log("onFirebaseConfigChange error : " + throwable.getMessage());
                AdEventUtil.trackFirebaseConfigChangeLog(null, null, null, null, throwable.getMessage());
            }

        });

    }

    /**
     * 根据广告收益在已存在的广告数组中查找插入位置，并返回该位置索引。
     *
     * @param ad     广告对象。
     * @param arrays 广告对象数组。
     * @return 插入的位置索引。
     */
    public final int findInsertIndex(BaseAd ad, CopyOnWriteArrayList arrays) {
        // Binary search over a list sorted by descending revenue; `size` acts as the exclusive
        // upper bound. Example: revenues [5, 3, 1] and a new ad of 3: mid=1 gives 3>3 false, so
        // low=2; mid=2 gives 3>1, so size=2; the result is 2. Equal revenues therefore go after
        // existing ones. An exception during the search returns whatever low had reached.
        int low = 0;
        try {
            int size = arrays.size();

            while (low < size) {
                int mid = (low + size) / 2;
                double midVal = ((BaseAd) arrays.get(mid)).getRevenue();
                if (ad.getRevenue() > midVal) {
                    size = mid;
                } else {
                    low = mid + 1;
                }

            }
        } catch (Throwable e) {
            AdLogger.log(TAG, e.getMessage());
        }
        return low;

    }

    public boolean isOpenExplored() {
        // On only when the explored list is non-empty, a floor id is set, and that floor id is not
        // itself one of the explored ids.
        return !mExploredIDs.isEmpty() && !TextUtils.isEmpty(mFloorID) && !mExploredIDs.contains(mFloorID);
    }


    public boolean isOpenPangleBidding() {
        return !TextUtils.isEmpty(mPangleID);
    }

    public boolean isOpenAlternate() {
        return !TextUtils.isEmpty(mAlternateIDs) && !TextUtils.isEmpty(mAlternatePlacement);
    }

    /**
     * 是否开启自动加载
     */
    public boolean getIsReload(String format) {
        // The remote value must hold exactly four comma-separated entries, in the order rewarded,
        // interstitial, "opneAds", native; only "-1" disables reloading. Example: "0,-1,0,0" with
        // "interstitial" gives false. Any other entry count, an unknown format, or an empty value
        // keeps "0" and returns true, and so does an unparsable entry.
        String disableIds = OxRemoteConfigHelper.getDisableReload();
        AdLogger.log(TAG, "OxRemoteConfigHelper disableReload : " + disableIds);
        String disableReload = "0";
        if (!TextUtils.isEmpty(disableIds)) {
            String[] arrIds = disableIds.split(",");
            if (arrIds.length == 4) {
                switch (format) {
                    case "rewarded":
                        disableReload = arrIds[0];
                        break;

                    case "interstitial":
                        disableReload = arrIds[1];
                        break;

                    case "opneAds":
                        disableReload = arrIds[2];
                        break;
                    case "native":
                        disableReload = arrIds[3];
                        break;
                }
            }
            try {
                return Integer.parseInt(disableReload) != -1;
            } catch (Throwable e) {
                AdLogger.log(TAG, e.getMessage());
                return true;
            }

        }
        return true;
    }

    /**
     * 广告关闭后是否加载
     */
    public boolean getIsCloseReload(String noticeDisplayId) {
        // Same scheme as getIsReload, but with exactly two entries, rewarded then interstitial;
        // any other count or format returns true.
        String disableIds = OxRemoteConfigHelper.getDisableCloseReload();
        AdLogger.log(TAG, "OxRemoteConfigHelper disableIsCloseReload : " + disableIds);
        String disableReload = "0";
        if (!TextUtils.isEmpty(disableIds)) {
            String[] arrIds = disableIds.split(",");
            if (arrIds.length == 2) {
                switch (noticeDisplayId) {
                    case "rewarded":
                        disableReload = arrIds[0];
                        break;

                    case "interstitial":
                        disableReload = arrIds[1];
                        break;
                }
            }
            try {
                return Integer.parseInt(disableReload) != -1;
            } catch (Throwable e) {
                AdLogger.log(TAG, e.getMessage());
                return true;
            }

        }
        return true;

    }

    /**
     * Reloads with the helper's stored placement field, and only when isCloseReload allows it and
     * the network is up.
     */
    public void reloadOnAdClose(String placement) {
        AdLogger.log("reloadOnAdClose isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        if (isCloseReload() && AppUtils.isNetworkAvailable(mActivity)) {
            loadAdInternal(this.placement, true);
        }
    }

    public void reloadOnAdShowFail() {
        AdLogger.log("reloadOnAdShowFail isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
        if (!AppUtils.isNetworkAvailable(mActivity)) return;

        loadAdInternal(this.placement, true);
    }

    /**
     * The base returns false, so unless a subclass overrides it, network recovery never triggers a
     * reload.
     */
    public boolean isReload() {
        return false;
    }

    public boolean isCloseReload() {
        return false;
    }

    /**
     * Keywords are configured before every load. If the SDK is not yet initialized, the load is
     * deferred to the initialization callback with the same placement.
     */
    public void loadAd(String placement) {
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
     * 获取给定时间距离当前时间的时间间隔（毫秒）。
     *
     * @param timestamp 给定时间的时间戳。
     * @return 时间间隔（毫秒）。
     */
    public long getDuration(long timestamp) {
        return System.currentTimeMillis() - timestamp;
    }

    /**
     * 在广告显示失败的情况下，向失败原因中添加更多信息。
     *
     * @param adFailedToDisplayReason 广告显示失败的原因。
     * @return 更新后的详细失败原因。
     */
    public String appendLimitation(String adFailedToDisplayReason) {
        // A null reason returns null and leaves mLastShowFailedTimestamp untouched; otherwise the
        // current status text is appended and the failure time recorded.
        if (adFailedToDisplayReason == null) return null;
        adFailedToDisplayReason += ", Reason: " + mAdStatus;
        mLastShowFailedTimestamp = System.currentTimeMillis();
        return adFailedToDisplayReason;
    }

    /**
     * 抽象方法，用于加载广告的内部实现逻辑。
     *
     * @param placement 广告位置标识。
     */

    public abstract void loadAdInternal(String placement, boolean isReload);

    /**
     * Removes both registrations made in the constructor; subclasses that override this need to
     * call super or the callbacks stay registered.
     */
    public void destroyAd() {
        ConnectivityEngine.getInstance().removeNetworkChangeCallback(callback);
        OxAdSdkManager.getInstance().removeFirebaseCallbacks(firebaseCallback);
    }

    /**
     * 判断广告是否准备好显示。
     *
     * @return 如果广告准备好显示，返回true；否则，返回false。
     */
    public abstract boolean isReady();

    public void updateRemoteConfig() {
        readRemoteConfig();
    }

    public void clientInvokingShowAd(String placement, String reason) {
        // A null reason marks a successful show attempt and resets the last show-failure time to
        // 0.
        if (reason == null) {
            mLastShowFailedTimestamp = 0;
        }
    }

    public void setExtraParametersForMax(@NonNull String key, @Nullable String value) {
    }


    /**
     * 对缓存广告进行排序，按照收益从高到低排序。
     *
     * @param cacheAds 缓存广告列表
     * @param <T>      BaseAd的子类
     */
    public <T extends BaseAd> void sortCacheAds(CopyOnWriteArrayList<T> cacheAds) {
        // The list is rebuilt with clear() followed by addAll(), two separate operations, so a
        // concurrent reader can briefly see it empty.
        CopyOnWriteArrayList<T> temp = new CopyOnWriteArrayList<>(cacheAds);
        Collections.sort(temp, (o1, o2) ->
                // 按照收益从高到低排序
                Double.compare(o2.getRevenue(), o1.getRevenue())
        );
        cacheAds.clear();
        cacheAds.addAll(temp);
    }

    /**
     * 添加新广告到缓存广告列表中。
     *
     * @param ad       新广告
     * @param cacheAds 缓存广告列表
     * @param <T>      BaseAd的子类
     */
    public <T extends BaseAd> void addAd2Cache(T ad, CopyOnWriteArrayList<T> cacheAds) {
        // Keeps at most one cached ad per ad unit id, and the new ad's unit id must be non-null
        // because equals is called on it.
        String adUnitId = ad.getAdUnitId();
        AdLogger.log(TAG, "addAd2Cache " + adUnitId + " Layers " + ad.getLayers() + ", Revenue == " + ad.getRevenue());

        // 查找是否存在相同 adUnitId 的广告，并保存其下标
        T existingAdToRemove = null;
        int indexToRemove = -1;
        for (int i = 0; i < cacheAds.size(); i++) {
            T existingAd = cacheAds.get(i);
            if (adUnitId.equals(existingAd.getAdUnitId())) {
                indexToRemove = i;
                existingAdToRemove = existingAd;
                break; // 找到第一个就退出
            }
        }

        // A new ad with revenue equal to or higher than the cached ad for the same unit replaces
        // it; a lower one is dropped without touching the cache.
        if (existingAdToRemove != null) {
            // 比较新广告和已有广告的收益
            if (ad.getRevenue() >= existingAdToRemove.getRevenue()) {
                // 新广告收益更高或相等，移除旧广告并添加新广告
                cacheAds.remove(indexToRemove);
                AdEventUtil.trackReplaceAdEvent(ad.getAdFormat(), existingAdToRemove.getAdUnitId(), ad.getAdUnitId(), existingAdToRemove.getRevenue(), ad.getRevenue(), mTag, mExploredCacheModel, mCacheAdSize);
                AdLogger.log(TAG, "Replaced higher revenue ad: " + adUnitId + ", New Revenue: " + ad.getRevenue());
            } else {
                // 新广告收益更低，跳过添加
                AdLogger.log(TAG, "Skip caching due to lower or equal revenue: " + adUnitId);
                return; // 不添加低收益广告
            }
        }

        // 根据收益找到正确的插入位置
        int savePosition = findInsertIndex(ad, cacheAds);
        // Inserting at the binary-search index keeps the list in descending revenue order, so
        // index 0 is always the best ad.
        cacheAds.add(savePosition, ad);
        AdLogger.log(TAG, "addAd2Cache " + adUnitId + " insertPosition == " + savePosition);

        // 检查缓存数量并移除最低收益的广告
        if (!isOpenExplored() && mCacheAdSize > 0 && cacheAds.size() > mCacheAdSize) {
            T lowestRevenueAd = cacheAds.remove(cacheAds.size() - 1); // 移除最后一个广告（最小收益）
            AdEventUtil.trackDeleteExpireAdEvent(ad.getAdFormat(), lowestRevenueAd.toString(), placement, mTag, cacheAds.size(), 1); // 记录移除的广告信息
            AdLogger.log(TAG, "Removed lowest revenue ad: " + lowestRevenueAd.getAdUnitId() + ", Revenue: " + lowestRevenueAd.getRevenue());
        }
    }

    public void trackAdAdapterRequest(String eventName) {
        AdEventUtil.trackAdAdapterRequestEvent(eventName, adUnitId, placement, layers, mTag);
    }

    public String getPlacementName() {
        return mAdUnitName;
    }

    /**
     * Ads whose unit id is null never match.
     */
    public <T extends BaseAd> boolean containsAd(String adUnitId, CopyOnWriteArrayList<T> cacheAds) {
        for (T ad : cacheAds) {
            if (ad.getAdUnitId() != null && ad.getAdUnitId().equals(adUnitId)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 网络状态变化的处理
     */
    private final NetworkChangeCallback callback = new NetworkChangeCallback() {
        // State encoding: 0 means not ready and offline, 1 means not ready and online. Ready
        // states (2 and 3) match no case, so nothing happens when an ad is already cached. Calling
        // isReady here can itself prune expired ads in subclasses.
        @Override
        public void onNetworkChanged(boolean connectivity) {
            // 高位表示广告是否就绪，低位表示是否联网
            int state = (isReady() ? 1 : 0b0);
            state = state << 1 | (connectivity ? 1 : 0b0);
            AdLogger.log(TAG, "ConnectivityEngine Network Change ，connectivity : " + connectivity + ",state : " + state);
            AdLogger.log(TAG, "isNetworkAvailable : " + AppUtils.isNetworkAvailable(mActivity));
            switch (state) {
                case 0b0:
                    // Clears every pending message and callback on the shared AdManager handler,
                    // not only this helper's.
                    AdManager.getInstance().getHandler().removeCallbacksAndMessages(null);
                    break;

                case 0b1:
                    AdManager.getInstance().getHandler().removeCallbacksAndMessages(null);
                    if (isReload()) {
                        // The retry counter is reset so that a load started after reconnecting
                        // begins a fresh retry sequence.
                        mRetryAttempt = 0;
                        loadAdInternal(mLoadPlacement, true);
                    }
                    break;
            }
        }
    };
}
