/*
 * Keeps one open-ad manager per ad unit id in a static map, so `createAd` hands back the existing
 * instance and only points it at the new Activity. The constructor passes the activity, the id and
 * `g.OPENADS.b()` to the superclass, then installs an internal listener. Each callback on that
 * listener forwards to a superclass `handle*` method. The display, display-failed and closed
 * callbacks also call `finishHelperActivityAndCancelTimer` first. Loading, showing, readiness and
 * destruction are delegated to the superclass. `removeFromAdHelpers` drops this instance's map
 * entry.
 */
package com.adsdk.android.ads.openads;

import android.app.Activity;

import androidx.annotation.CallSuper;

import com.adsdk.a.f2;
import com.adsdk.a.g;
import com.adsdk.a.h1;
import com.adsdk.a.m1;
import com.adsdk.a.n1;
import com.adsdk.a.s0;

import java.util.HashMap;

/**
 * 开屏广告管理器，用于开屏广告的加载、显示与关闭广告接收回调
 *
 */
public class OxOpenAdsManager extends m1 implements s0 {

    /**
     * 按广告位ID缓存的开屏广告管理器
     */
    private static final HashMap<String, OxOpenAdsManager> mAdHelpers = new HashMap<>(2);


    /**
     * `initAdListener` runs after `super(...)`, so every new instance gets its own
     * `mInternalAdListener` before any load can start.
     */
    public OxOpenAdsManager(Activity activity, String idAds) {
        super(activity, idAds, g.OPENADS.b());
        initAdListener();
    }

    /**
     * 初始化广告监听
     */
    public void initAdListener() {
        // The anonymous listener replaces whatever `mInternalAdListener` held; calling
        // `initAdListener` again discards the previous listener object.
        mInternalAdListener = new h1() {
            @Override
            public void a(n1 ad) {
                setRetryAttempt();
                handleAdLoaded(ad);
            }

            @Override
            public void a(n1 ad, int errorCode, String error) {
                handleAdLoadFailed(ad, errorCode, error);
                // Reload needs `isAllFailed` plus a second condition; `&&` binds tighter than
                // `||`. With dynamic mode off, any total failure reloads. With it on, only a
                // non-null ad whose `b()` equals `getFloorID()` reloads, so a null ad or a
                // non-floor ad does not.
                if (isAllFailed
                        && (!isOpenDynamic() || ad != null && ad.b().equals(getFloorID()))) {
                    reload(f2.b.FAIL_RELOAD);
                }
            }

            @Override
            public void c(n1 ad) {
                // `mDisplayCalled` is set before `handleAdDisplayed` runs, so that handler already
                // sees the ad as displayed.
                mDisplayCalled = true;
                // The helper activity and timer are torn down on display, display failure and
                // close, but not on click or load events.
                finishHelperActivityAndCancelTimer();
                handleAdDisplayed(ad);
            }

            @Override
            public void b(n1 ad, int errorCode, String error) {
                finishHelperActivityAndCancelTimer();
                handleAdDisplayFailed(ad, errorCode, error);
            }

            @Override
            public void b(n1 ad) {
                handleAdClicked(ad);
            }

            @Override
            public void d(n1 ad) {
                finishHelperActivityAndCancelTimer();
                handleAdClosed(ad);
            }
        };
    }

    /**
     * One instance per id: a second call with the same id reuses the first manager and swaps in
     * the new Activity. `HashMap` accepts a null key, so a null id also maps to one shared
     * manager.
     */
    public static OxOpenAdsManager createAd(Activity activity, String idAds) {
        OxOpenAdsManager adHelper = mAdHelpers.get(idAds);
        if (adHelper != null) {
            adHelper.updateActivity(activity);
        } else {
            adHelper = new OxOpenAdsManager(activity, idAds);
            mAdHelpers.put(idAds, adHelper);
        }
        return adHelper;
    }

    /**
     * 设置监听
     * @param listener 监听
     */
    public void setAdListener(OpenAdsListener listener) {
        mAdListener = listener;
    }

    /**
     * 加载广告
     */
    public void loadAd() {
        // Passes a null id to `loadAd(String)`, which simply hands it to the superclass.
        loadAd(null);
    }

    /**
     * 加载广告
     */
    @Override
    public void loadAd(String idAds) {
        super.loadAd(idAds);
    }

    @Override
    public void callOnAdDisplayFailedForCheck(String error) {
        // Without a listener set, the display-failure notice is dropped; otherwise it reports
        // `getAdUnitName()` with the error text.
        if (mAdListener != null) {
            mAdListener.onAdDisplayFailed(getAdUnitName(), error);
        }
    }

    @Override
    @CallSuper
    public void loadAdInternal(String idAds, boolean fromCacheAd) {
        super.loadAdInternal(idAds, fromCacheAd);
    }

    @Override
    public void callAdLoadSuccess() {
        super.callAdLoadSuccess();
    }


    /**
     * 展示广告
     */
    public void showAd() {
        showAd(null);
    }

    /**
     * 是否准备好可以展示广告
     *
     * @return 有可展示的缓存广告时为true
     */
    @Override
    public boolean isReady() {
        // Readiness comes only from the cached-ad check in the superclass.
        return super.isReadyForCacheAd();
    }

    @CallSuper
    @Override
    public void destroyAd() {
        super.destroyAd();
    }

    @Override
    public void removeFromAdHelpers(String idAds) {
        // The entry under `idAds` is removed only if it maps to this very instance. Otherwise
        // `values().remove(this)` drops one mapping that holds this instance, and a manager stored
        // under another id is left alone.
        if (idAds != null && this == mAdHelpers.get(idAds)) {
            mAdHelpers.remove(idAds);
        } else {
            mAdHelpers.values().remove(this);
        }
    }

}
