/*
 * Shared base for one ad placement: the constructor parses the comma-separated unit ids, reads
 * reload and cache settings from remote config, and registers for SDK lifecycle callbacks and, for
 * interstitial and rewarded ads, connectivity callbacks. requestAd either calls the subclass's
 * loadAd at once or, when the chosen mediation is not ready, parks the unit id and waits for
 * onMediationReady. The cache helpers keep a CopyOnWriteArrayList ordered by descending revenue,
 * and the reporting helpers share lastFailTime and status to annotate failure reports. destroy
 * undoes the registrations made in the constructor.
 */
package com.adsdk.core;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.adsdk.android.ads.config.AdFormat;
import com.adsdk.android.ads.config.AdSdkConfig;
import com.adsdk.android.ads.config.Mediation;
import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.KeywordsAndUserPropertiesManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AdHelper implements MediationReadyListener {
    private static final String TAG = "OxAdHelper";

    public String adUnitName;
    public int errorCode = -1;
    /**
     * Default reload interval, replaced only by a positive value from remote config in
     * loadRemoteConfig.
     */
    public int reloadInterval = 6;
    public boolean reloadEnabled = false;

    public long requestTime;
    public String adPosition;
    public String adLayout;
    public AdFormat adFormat;
    public int retryCount;
    public String adId;
    /**
     * Human-readable state that withFailureReason appends to failure messages; subclasses update
     * it as loading and showing proceed.
     */
    public String status = "Ad is idle";
    public long lastLoadTime;
    /**
     * 0 means no failure recorded; withFailureReason sets it to now and onCallbackResult clears it
     * on success.
     */
    public long lastFailTime = 0;
    public long lastCloseTime;

    public volatile String unitIdsCsv;
    public String loadingUnitId;
    public String pendingUnitId;
    public volatile String currentUnitId;
    public String shownUnitId;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final HashMap extras = new HashMap(2);
    public Task reloadCallback ;
    public List adUnitIds = new ArrayList();
    public String lastError = "";
    /**
     * Maximum number of cached ads; 0 means addAdToCache never trims.
     */
    public int cacheSize = 0;
    public volatile List loadedUnitIds = new ArrayList();
    public boolean reloadPending;

    /**
     * True only when some unit ids have loaded, a current id is set, and that id is not among
     * them; while true, addAdToCache skips trimming.
     */
    public boolean isCurrentUnitMissing() {
        return !loadedUnitIds.isEmpty() && !TextUtils.isEmpty(currentUnitId) && !loadedUnitIds.contains(currentUnitId);
    }

    public volatile String mediationName;
    public abstract AdFormat getAdFormat();
    public final Map pendingListeners = new LinkedHashMap();

    public Mediation mediation;
    public String savedUnitId;
    public final ConnectivityListener networkListener = new ConnectivityListener() {

        @Override
        public void onConnectivityChanged(boolean connected) {

            // Bit 1: previous connection state, bit 0: new connectivity
            int state = ((isConnected()? 1 : 0) << 1) | (connected?1:0);
            AdLog.debugTagged(TAG, "ConnectivityEngine Network Change ，connectivity : " + connected + ",state : " + state);
            AdLog.debugTagged(TAG, "isNetworkAvailable : " + AppUtils.isNetworkAvailable());

            // States 2 and 3 (previously connected) do nothing; state 1 means connectivity just
            // arrived and state 0 means still offline, and both clear the shared main handler's
            // pending work.
            if (state != 0) {
                if (state == 1) {
                    HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(null);
                    // Network available
                    if (isReloadOnNetworkBack()) {
                        // Reaching this needs a subclass that overrides isReloadOnNetworkBack,
                        // since the base returns false; the retry counter restarts from zero and
                        // loadingUnitId is loaded again with force set.
                        retryCount = 0;
                        loadAd(loadingUnitId,true);
                    }
                }
            } else {
                HandlerThreads.getInstance().getMainHandler().removeCallbacksAndMessages(null);
            }
        }
    };

    public AdHelper(String unitIds, String adUnitName) {
        // The callback rereads remote reload and cache settings through refreshConfig whenever
        // SdkInitializer executes it after registerLifecycleListener adds it.
        reloadCallback = new Task() {
            @Override
            public void execute() {
                refreshConfig();
            }
        };
        // getAdFormat runs inside the base constructor, before subclass fields are initialised, so
        // overrides must return a value without using them.
        adFormat = getAdFormat();
        this.adUnitName = adUnitName;

        AdLog.debugTagged(TAG, "AdFormat: " + adFormat.name());
        if (!TextUtils.isEmpty(unitIds)) {
            // Spaces are stripped before splitting, so "a, b" yields ids "a" and "b"; a null or
            // empty string leaves adUnitIds empty and unitIdsCsv null.
            unitIds = unitIds.replaceAll(" ", "");
            String[] ids = unitIds.split(",");
            adUnitIds.addAll(Arrays.asList(ids));
            unitIdsCsv = AppUtils.takeFirstFive(adUnitIds).toString();
        }

        loadRemoteConfig();
        registerNetworkListener();
        registerLifecycleListener();
    }

    public final void loadRemoteConfig() {
        // Load from remote config
        int reloadTime = OxRemoteConfigHelper.getReloadTime();
        AdLog.debugTagged(TAG, "OxRemoteConfigHelper ReloadTime : " + reloadTime);
        if (reloadTime > 0){
            this.reloadInterval = reloadTime;
        }

        int tempCacheSize = OxRemoteConfigHelper.getCacheAdSize();
        AdLog.debugTagged(TAG, "OxRemoteConfigHelper cacheSize : " + tempCacheSize);
        // A negative cache size from remote config becomes 0, which turns off trimming.
        cacheSize = Math.max(tempCacheSize, 0);
    }

    public final void registerNetworkListener() {
        // Only interstitial and rewarded subclasses listen for connectivity; other subclasses
        // never register networkListener.
        if ((this instanceof BaseInterstitialAd) || (this instanceof BaseRewardedAd)) {
            AdLog.debugTagged(TAG, "ConnectivityEngine registerNetworkChangeListener");
            ConnectivityEngine.getInstance().addListener(networkListener);
        }
    }

    public final void registerLifecycleListener(){
        SdkInitializer.INSTANCE.addCallback(reloadCallback);
    }

    public boolean isReloadDisabled(){
        String disable_reload = OxRemoteConfigHelper.getDisableReload(adUnitName);
        AdLog.debugTagged(TAG, "OxRemoteConfigHelper disableReload : " + disable_reload  + ", adUnitName: " + adUnitName);
        try {
            // Only a string that parses to 1 disables reload; any other number, null or
            // non-numeric text yields false, the last two through the catch.
            int disable = Integer.parseInt(disable_reload);
            return disable == 1;
        } catch (Throwable e) {
            AdLog.debugTagged(TAG, e.getMessage());
            return false;
        }
    }

    public boolean isCloseReloadDisabled(){
        String disable_is_close_reload = OxRemoteConfigHelper.getDisableCloseReload(adUnitName);
        AdLog.debugTagged(TAG, "OxRemoteConfigHelper disableIsCloseReload : " + disable_is_close_reload  + ", adUnitName: " + adUnitName);
        try {
            int disable = Integer.parseInt(disable_is_close_reload);
            return disable == 1;
        } catch (Throwable e) {
            AdLog.debugTagged(TAG, e.getMessage());
            return false;
        }
    }

    public void reloadOnAdClose(){
        AdLog.debug("reloadOnAdClose isNetworkAvailable : " + AppUtils.isNetworkAvailable());
        // shouldReloadOnClose is false in the base, so closing reloads only in subclasses that
        // override it, and never while offline.
        if (shouldReloadOnClose()) {
            if (!AppUtils.isNetworkAvailable()) {
                return;
            }
            loadAd(pendingUnitId,true);
        }
    }

    public void reloadOnAdShowFail(){
        AdLog.debug("reloadOnAdShowFail isNetworkAvailable : " + AppUtils.isNetworkAvailable());
        if (!AppUtils.isNetworkAvailable()) {
            return;
        }
        // Unlike close, a show failure reloads pendingUnitId whenever the network is available,
        // with no override check.
        loadAd(pendingUnitId,true);
    }

    public boolean isReloadOnNetworkBack(){
        return false;
    }

    public boolean shouldReloadOnClose(){
        return false;
    }

    public void requestAd(String unitId, Mediation mediation) {
        // pendingUnitId is set first so reports such as reportFailure and the trim report in
        // addAdToCache name this unit even while loading is deferred.
        this.pendingUnitId = unitId;
        KeywordsAndUserPropertiesManager.getInstance().configKeywords(mediation);
        SdkInitializer sdkInitializer = SdkInitializer.INSTANCE;
        if (sdkInitializer.isMediationReady(mediation)) {
            clearMediation();
            loadAd(unitId,false);
        } else {
            // A listener left from a different, earlier mediation is removed so only the latest
            // request's mediation can trigger onMediationReady; the newest unit id overwrites
            // savedUnitId.
            Mediation mediation2 = this.mediation;
            if (mediation2 != null && mediation2 != mediation) {
                sdkInitializer.removeMediationListener(mediation2, this);
            }
            this.mediation = mediation;
            savedUnitId = unitId;
            sdkInitializer.addMediationListener(mediation,this);
            sdkInitializer.initializeModules();
        }
    }

    public final void clearMediation() {
        this.mediation = null;
        this.savedUnitId = null;
    }

    public abstract boolean isConnected();

    public void destroy() {
        SdkInitializer sdkInitializer = SdkInitializer.INSTANCE;
        sdkInitializer.removeCallback(this.reloadCallback);
        if (mediation != null) {
            sdkInitializer.removeMediationListener(mediation, this);
        }
        clearMediation();
        mainHandler.removeCallbacksAndMessages(null);
        ConnectivityEngine.getInstance().removeListener(networkListener);
    }

    @Override
    public void onMediationReady() {
        SdkInitializer sdkInitializer = SdkInitializer.INSTANCE;
        // Loads only if a request is parked and its mediation now reports ready, otherwise the
        // call is ignored and the listener stays; the listener is removed and state cleared before
        // loadAd, so a repeated ready signal finds mediation null and does nothing.
        if (mediation != null && sdkInitializer.isMediationReady(mediation)) {
            String id = savedUnitId;
            pendingUnitId = id;
            sdkInitializer.removeMediationListener(this.mediation, this);
            clearMediation();
            loadAd(id,false);
        }
    }

    public void refreshConfig() {
        loadRemoteConfig();
    }

    public void onCallbackResult(String unitId, String errorMessage) {
        if(errorMessage == null){
            // A null errorMessage marks success and resets lastFailTime, so the next
            // withFailureReason omits the failed interval.
            lastFailTime = 0;
        }
    }

    public void onAdEvent(String event, String adUnitName) {
    }

    public void reportFailure(AdFormat format) {
        AdEventReporter.reportAdAdapterRequest(format, adId, pendingUnitId, errorCode, requestTime);
    }

    public void reportLoadRequest(AdFormat format, String unitId,String reason) {
        if(!isConnected()){
            // withFailureReason runs before elapsedSince and sets lastFailTime to now, so offline
            // reports carry an elapsed time near 0; online it is the time since the last recorded
            // failure, or the current epoch millis when lastFailTime is 0.
            reason = withFailureReason(reason);
        }
        AdEventReporter.reportAdShowSimple(format,getUnitIds(),unitId,reason,elapsedSince(lastFailTime),isConnected(),requestTime,lastError);
    }

    public String getUnitIds() {
        return unitIdsCsv;
    }

    public void sortByRevenue(CopyOnWriteArrayList adCache) {
        // Sorting a copy and then clearing and refilling adCache leaves it in descending revenue
        // order; ties keep their earlier order because Collections.sort is stable.
        CopyOnWriteArrayList<AdCommonBase> sorted = new CopyOnWriteArrayList<AdCommonBase>(adCache);
        Collections.sort(sorted, (a, b) -> Double.compare(b.getRevenue(), a.getRevenue()));
        adCache.clear();
        adCache.addAll(sorted);
    }

    public void addAdToCache(AdCommonBase newAd, CopyOnWriteArrayList adCache) {
        String newId = newAd.getAdUnitId();
        AdLog.debugTagged(TAG, "addAd2Cache " + newId + " Layers " + newAd.getLayers() + ", Revenue == " + newAd.getRevenue());
        int index = -1;
        AdCommonBase oldAd = null;
        // Looks for an ad already cached under the same unit id; only the first match is
        // considered.
        for (int i = 0; i < adCache.size(); i++) {
            AdCommonBase ad = (AdCommonBase) adCache.get(i);
            if (newId.equals(ad.getAdUnitId())) {
                index = i;
                oldAd = ad;
                break;
            }
        }

        if (oldAd != null) {
            // An equal or higher revenue replaces the old ad, a lower one leaves the cache
            // untouched: old 0.5 with new 0.5 replaces, new 0.4 returns here.
            if (newAd.getRevenue() >= oldAd.getRevenue()) {
                adCache.remove(index);
                AdEventReporter.reportDeleteReplaceAd(newAd.getAdFormat(),oldAd.getAdUnitId(),newAd.getAdUnitId(),oldAd.getRevenue(),newAd.getRevenue(),requestTime,mediationName,cacheSize);
                AdLog.debugTagged(TAG, "Replaced higher revenue ad: " + newId + ", New Revenue: " + newAd.getRevenue());
            } else {
                AdLog.debugTagged(TAG, "Skip caching due to lower or equal revenue: " + newId);
                return;
            }
        }

        int insertPosition = findInsertIndex(newAd, adCache);
        adCache.add(insertPosition, newAd);
        AdLog.debugTagged(TAG, "addAd2Cache " + newId + " insertPosition == " + insertPosition);

        // At most one ad is removed per call, and none while isCurrentUnitMissing is true; e.g.
        // cacheSize 2 with [0.9, 0.5] and new 0.7 gives [0.9, 0.7, 0.5], then 0.5 goes.
        if (!isCurrentUnitMissing() && cacheSize > 0 && adCache.size() > cacheSize) {
            // Drop the lowest revenue ad once the cache exceeds its size
            AdCommonBase removedAd = (AdCommonBase) adCache.remove(adCache.size() - 1);
            AdEventReporter.reportDeleteExpireAd(newAd.getAdFormat(),removedAd.toString(),pendingUnitId,requestTime,adCache.size(),1);
            AdLog.debugTagged(TAG, "Removed lowest revenue ad: " + removedAd.getAdUnitId() + ", Revenue: " + removedAd.getRevenue());
        }
    }

    public String withFailureReason(String msg) {
        if (msg == null) {
            return msg;
        }
        // Appends status and, if a failure was recorded earlier, the gap since it: lastFailTime
        // 1000 and now 4000 add ", Failed interval: 3000" and lastFailTime becomes 4000; a null
        // msg returns null without touching lastFailTime.
        String newMsg = msg + ", Reason: " + status;
        long time = System.currentTimeMillis();
        if(lastFailTime != 0){
            newMsg += ", Failed interval: " + (time - lastFailTime);
        }
        lastFailTime = time;
        return newMsg;
    }

    public long elapsedSince(long time) {
        return System.currentTimeMillis() - time;
    }

    public abstract void loadAd(String unitId, boolean force);

    // Binary search for the insert position in a list sorted by descending revenue
    public final int findInsertIndex(AdCommonBase n, CopyOnWriteArrayList queue) {
        // Returns the first position whose revenue is strictly lower than n's, so equal revenues
        // go after existing ones: for [5, 3, 1] and 3, mid 1 (3 not > 3) sets left 2, mid 2 (3 >
        // 1) sets right 2, giving 2.
        int left = 0;
        int mid = -1;
        try {
            int right = queue.size();
            while (left < right) {
                mid = (left + right) / 2;
                if (n.getRevenue() > ((AdCommonBase) queue.get(mid)).getRevenue()) {
                    right = mid;
                } else {
                    left = mid + 1;
                }
            }
        } catch (Throwable throwable) {
            // Any exception during the search is logged and the left bound reached so far is
            // returned as the position.
            AdLog.debugTagged(TAG, throwable.getMessage());
        }

        return left;
    }


    public void runOnMainThread(Runnable runnable) {
        // Runs inline when no app context is set or the caller is already on the main thread;
        // otherwise it is posted to the main looper and runs later.
        if (AdSdkConfig.context == null || Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        mainHandler.post(runnable);
    }
}
