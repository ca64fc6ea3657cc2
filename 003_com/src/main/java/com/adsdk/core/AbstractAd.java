/*
 * Base for ad wrappers: the constructor builds one AdEventParams from the IdConfig and AdInstance,
 * and asks OxAdConfigManager whether this unit counts as floor traffic. Subclasses supply loading,
 * showing, readiness and destruction. Around each load they call onOxAdRequest, onOxAdLoaded or
 * onOxAdLoadFail, which fill the shared event params and log adapter events through AdEvents.
 * onOxAdRequest reads mDynamicFloorECPM, so calculateDynamicFloorECPM must run first, or the floor
 * is logged as "0.00". The Activity is held weakly, and the UI helpers post work to one static
 * main-thread Handler.
 */
package com.adsdk.core;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;

/**
 * 广告基类
 */
public abstract class AbstractAd {
    // 默认的显示延迟时间，单位毫秒
    protected static final int DEFAULT_SHOW_DELAY_MS = 100;
    // 主线程Handler，用于线程切换
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    // 广告ID配置
    protected final IdConfig mIdConfig;
    // 附加参数集合
    protected HashMap<String, String> mMaxExtraParameterMap;
    // 是否为floor流量
    protected boolean mIsFloorID;
    // 动态floor
    protected double mDynamicFloorECPM;
    // 广告收益
    protected double mRevenue;
    // 事件统计参数
    protected AdEventParams mAdEventParams;
    /**
     * Weak so the ad does not keep the Activity alive; stays null until setActivity receives a
     * non-null Activity.
     */
    private WeakReference<Activity> mActivityRef;
    // 广告位参数
    protected AdInstance mOxPlacementParams;

    public AbstractAd(AdInstance oxPlacementParams, IdConfig idConfig, Context context) {
        mIdConfig = idConfig;
        mOxPlacementParams = oxPlacementParams;
        // Built once from the placement given here; a later setOxPlacementParams swaps the
        // AdInstance but does not rebuild these params with its ad type or placement id.
        mAdEventParams = new AdEventParams(idConfig,
                oxPlacementParams.getAdType(),
                oxPlacementParams.getPlacementId(),
                oxPlacementParams.getLastLoadTime());
        // Decided once at construction from weight, placement id and ad type; replacing the
        // placement params later does not recompute it.
        mIsFloorID = OxAdConfigManager.getInstance().isFloorID(idConfig.getWeight(), oxPlacementParams.getPlacementId(), oxPlacementParams.getAdType());
    }

    /**
     * 如果为debug模式，则刷新一下segment
     */
    public final void applySegments() {
        // Outside test mode nothing is refreshed, so the event params keep whatever segments they
        // already held.
        if (mIdConfig.isTestMode()) {
            Logger.log("setSegments adUnitID : " + getAdUnitId());
            getAdEventParams().setSegments(UserValueTracker.getInstance().getUserValueByAdUnitName(mOxPlacementParams.getAdType()));
        }
    }

    /**
     * 设置附加参数集合
     */
    public void setMaxExtraParameterMap(HashMap<String, String> extraParameterMap) {
        mMaxExtraParameterMap = extraParameterMap;
    }

    /**
     * 是否为floor流量
     */
    public boolean isFloorID() {
        return mIsFloorID;
    }

    /**
     * 返回广告单元ID
     */
    public String getAdUnitId() {
        return getAdEventParams().getAdUnitId();
    }

    /**
     * 获取广告收益
     */
    public double getRevenue() {
        return mRevenue;
    }

    public void setRevenue(double revenue) {
        mRevenue = revenue;
    }

    /**
     * 获取广告格式
     */
    public String getAdFormat() {
        // Returns the placement id of the current AdInstance, while getPlacement returns its ad
        // type.
        return getOxPlacementParams().getPlacementId();
    }

    /**
     * 设置广告加载标签
     */
    public void setAdTag(long adTag) {
        getAdEventParams().setAdTag(adTag);
    }

    /**
     * 设置广告指定Activity
     */
    public void setActivity(Activity activity) {
        // A null argument is ignored rather than clearing the reference, so the previous Activity
        // stays registered.
        if (activity != null) {
            mActivityRef = new WeakReference<>(activity);
        }
    }

    public Activity getActivity() {
        if (mActivityRef == null) {
            return null;
        } else {
            // Can still be null once the Activity has been garbage collected.
            return mActivityRef.get();
        }
    }

    /**
     * 设置参数
     */
    public void setOxPlacementParams(AdInstance oxPlacementParams) {
        mOxPlacementParams = oxPlacementParams;
    }

    /**
     * 返回事件统计参数
     */
    public AdEventParams getAdEventParams() {
        return mAdEventParams;
    }

    /**
     * 判断广告是否ready
     */
    public abstract boolean isReady();

    /**
     * 加载广告
     */
    public abstract void loadAdInternal(AdLoadListener adLoadListener);

    /**
     * 广告显示
     */
    public abstract void showAd(String packageName);

    /**
     * 广告显示
     *
     * @param activity Activity 实例，用于显示广告
     * @param adUnitId 广告单元ID
     */
    public void showAd(Activity activity, String adUnitId) {
        // 默认实现：回退到传统方式
        showAd(adUnitId);
    }

    /**
     * 广告销毁
     */
    public abstract void destroyAd();

    /**
     * 设置adapter层参数
     *
     * @param key   参数名
     * @param value 参数值
     */
    public abstract void setExtraParameter(String key, String value);

    /**
     * 获取参数
     */
    public AdInstance getOxPlacementParams() {
        return mOxPlacementParams;
    }

    /**
     * 返回placementID
     */
    public String getPlacement() {
        return getOxPlacementParams().getAdType();
    }

    /**
     * 返回IdConfig
     */
    public IdConfig getIdConfig() {
        return mIdConfig;
    }

    /**
     * Request 请求回调
     */
    public void onOxAdRequest() {
        // Floors are formatted to two decimals, e.g. mDynamicFloorECPM 1.6 gives "1.60". The
        // reset, load time and segment refresh all happen before the log call, so the request
        // event carries the values as they stand at request time.
        getAdEventParams().setDynamicFloor(double2String(mDynamicFloorECPM), double2String(mIdConfig.getDynamic()));
        // 重置请求状态
        getAdEventParams().reset();
        // 设置加载时间
        getAdEventParams().setLoadTime(getOxPlacementParams().getLastLoadTime());
        // 请求时刷新segments
        applySegments();
        // 上传adapterRequest日志
        AdEvents.logAdAdapterRequest(getOxPlacementParams(), getAdEventParams());
    }

    /**
     * Loaded 回调
     */
    public void onOxAdLoaded() {
        // 上传adapterLoaded日志
        AdEvents.logAdAdapterLoaded(getOxPlacementParams(), getAdEventParams());
    }

    /**
     * LoadFail 回调
     */
    public void onOxAdLoadFail(String errorMessage) {
        // 设置错误信息
        String error = errorMessage;
        // The message is stored before logging so the failed event includes it; a null message is
        // passed through unchanged.
        getAdEventParams().setErrorMessage(error);
        // 上传adapterFailed日志
        AdEvents.logAdAdapterFailed(getOxPlacementParams(), getAdEventParams());
    }

    /**
     * 格式化为2位小数
     */
    public String double2String(double revenue) {
        // Locale.US keeps a dot as the decimal separator on every device locale, e.g. 3.14159
        // becomes "3.14".
        return String.format(Locale.US, "%.2f", revenue);
    }

    /**
     * 两者均大于0时才应用动态floor
     */
    public boolean shouldApplyDynamicFloor(double dynamicFloorECPM, double ecpmbyCountry) {
        // Both values must be strictly positive; a zero or negative value for either one disables
        // the dynamic floor.
        return dynamicFloorECPM > 0 && ecpmbyCountry > 0;
    }

    /**
     * 判断当前Activity是否有效
     */
    public boolean isActivityValid() {
        return isActivityValid(getActivity());
    }

    /**
     * 判断指定Activity是否有效
     *
     * @param activity Activity实例
     * @return true表示Activity有效，false表示无效
     */
    public boolean isActivityValid(Activity activity) {
        // An Activity counts as valid only if it is non-null, not finishing and not yet destroyed.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 在UI线程执行任务
     */
    public void runOnUiThread(Runnable task) {
        if (task == null) {
            return;
        }
        // On the main thread the task runs synchronously before this method returns; from any
        // other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            MAIN_HANDLER.post(task);
        }
    }

    /**
     * 在UI线程延迟执行任务
     */
    public void runOnUiThreadDelayed(Runnable task, long delayMillis) {
        if (task == null) {
            return;
        }
        // Always posts, even from the main thread, so the task never runs before this method
        // returns; a null task is ignored.
        MAIN_HANDLER.postDelayed(task, delayMillis);
    }

    /**
     * 计算dynamic floor信息ecpm
     */
    public void calculateDynamicFloorECPM(double adjustFactor, double ecpm) {
        // Multiplies by 1000, e.g. adjustFactor 0.8 and ecpm 0.002 give 1.6, which onOxAdRequest
        // then logs as "1.60".
        mDynamicFloorECPM = adjustFactor * ecpm * 1000;
    }

    /**
     * 广告加载监听器
     * 显式广告加载成功或者失败
     */
    public interface AdLoadListener {
        /**
         * 广告加载成功
         *
         * @param ad AbstractAd 实例
         */
        void onAdLoaded(AbstractAd ad);

        /**
         * 广告加载失败
         *
         * @param ad           AbstractAd 实例
         * @param errorMessage 错误信息
         */
        void onAdLoadFailed(AbstractAd ad, String errorMessage);

    }
}
