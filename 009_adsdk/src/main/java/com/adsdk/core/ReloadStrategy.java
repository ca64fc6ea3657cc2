/*
 * Decides when an ad format reloads and whether a load or show may go ahead. checkReload maps each
 * ReloadType to an action: reload after a close or failed show when online, retry failed loads
 * with a delay through RetryController, or pass network changes to AdHelperUtil. The load and show
 * checks report each refusal through logs and listeners. RetryController, the handler and the
 * retry count are shared state. setConfig must be called before any retry can run, and resetRetry
 * or destroy cancels every callback pending on the handler.
 */
package com.adsdk.core;

import android.content.Context;
import android.os.Handler;

import com.adsdk.android.ads.config.OxRemoteConfigHelper;
import com.adsdk.android.ads.util.AppUtils;

/**
 * 广告刷新策略
 * 负责广告失败重试、网络监听、关闭后刷新逻辑
 */
public class ReloadStrategy {

    private static final String TAG = "OxStrategy";

    /**
     * 重试控制器 - 管理重试逻辑
     */
    public class RetryController {
        /**
         * Only attempts that pass canRetry are counted. The count grows before the limit check, so
         * with notMaxAd true, attempts 1 to 6 are posted and attempt 7 onward is skipped until
         * reset. With notMaxAd false there is no limit.
         */
        public void scheduleRetry(Context context, boolean notMaxAd, Runnable reloadTask) {
            if (!canRetry(context)) return;

            retryCount++;
            if (reachedMaxAttempts(notMaxAd)) {
                AdLog.debug(TAG, "Skip retry: attempt=" + retryCount + ", isNotMaxAd=" + notMaxAd);
                return;
            }

            postRetry(reloadTask);
        }

        /**
         * Removes every callback and message on the shared handler, including anything
         * onNetworkChanged posted there, not only pending retries.
         */
        public void reset() {
            retryCount = 0;
            handler.removeCallbacksAndMessages(null);
        }

        public final boolean canRetry(Context context) {
            // A missing config, or one with no ids, disables retries.
            if (config == null || config.getIds().isEmpty()) {
                return false;
            }

            if (!config.isFailReload()) {
                AdLog.debug(TAG, "Retry disabled by config");
                return false;
            }

            if (!AppUtils.isNetworkAvailable(context)) {
                AdLog.debug(TAG, "No network available for retry");
                return false;
            }

            return true;
        }

        public final boolean reachedMaxAttempts(boolean notMaxAd) {
            // 超过6次后，非Max广告不再重试
            return retryCount > 6 && notMaxAd;
        }

        public final void postRetry(Runnable reloadTask) {
            long retryDelay = retryDelay();
            AdLog.debug(TAG, "Scheduling retry in " + retryDelay + "ms, attempt=" + retryCount);
            handler.postDelayed(reloadTask, retryDelay);
        }

        public final long retryDelay() {
            // The 2 applies only without config, which canRetry already refuses; otherwise the
            // delay comes from the attempt number and the configured reload time, in milliseconds
            // as postDelayed expects.
            return config == null
                    ? 2
                    : AdHelperUtil.calculateRetryDelay(retryCount, config.getReloadTime());
        }
    }


    public final RetryController retryController = new RetryController();

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * this strategy.
     */
    public final Handler handler = new Handler();
    public AdUnitBaseConfig config;

    /**
     * Counts retry attempts since the last reset; only reset and destroy set it back to 0.
     */
    public int retryCount;

    /**
     * 刷新触发类型
     */
    public enum ReloadType {
        /**
         * 广告关闭后刷新
         */
        CLOSE_RELOAD,

        /**
         * 广告显示失败后刷新
         */
        SHOW_FAIL_RELOAD,

        /**
         * 广告失败重试
         */
        FAIL_RELOAD,

        /**
         * 网络变化触发
         */
        NETWORK_RELOAD;

        /**
         * Returns a new array on each call, in declaration order.
         */
        public static ReloadType[] allTypes() {
            return new ReloadType[]{CLOSE_RELOAD, SHOW_FAIL_RELOAD, FAIL_RELOAD, NETWORK_RELOAD};
        }
    }


    /**
     * 根据触发类型执行相应的刷新操作
     *
     * @param context        上下文
     * @param adHelper       广告助手
     * @param trigger        刷新触发类型
     * @param notMaxAd       是否为非Max广告
     * @param loadRunnable   加载任务
     * @param isAdReady      广告是否已准备就绪
     */
    public void checkReload(Context context,
                               AdConfigHelper adHelper,
                               ReloadType trigger,
                               boolean notMaxAd,
                               Runnable loadRunnable,
                               boolean isAdReady) {
        AdLog.debug(TAG, "Checking reload for type: " + trigger);

        if (adHelper == null) return;

        // When tryShowAd returns true for the format, no reload happens for any trigger.
        if (AdConfigManager.getInstance().tryShowAd(context, adHelper.getAdFormat())) return;

        switch (trigger) {
            case CLOSE_RELOAD:
                // Needs both the closeReload config flag and a network connection.
                closeReload(context, loadRunnable);
                break;

            case SHOW_FAIL_RELOAD:
                // Needs only a network connection; the closeReload flag is not checked.
                closeReloadIfOnline(context, loadRunnable);
                break;

            case FAIL_RELOAD:
                retryController.scheduleRetry(context, notMaxAd, loadRunnable);
                break;

            case NETWORK_RELOAD:
                // Passes the shared handler, so a reset also cancels what the network logic posts.
                onNetworkChanged(context, isAdReady, loadRunnable, handler);
                break;

            default:
                AdLog.debug(TAG, "No reload action for type: " + trigger);
                break;
        }
    }


    /**
     * 检查加载是否被限制
     */
    public boolean isLoadRestricted(Context context,
                                       AdConfigHelper adHelper,
                                       AdListener2 listener) {
        // adHelper must not be null, as it is used without a check; true means the load should not
        // go ahead.
        PlacementParams adParams = adHelper.getAdUnitInfo();
        if (isAdRestricted(adParams)) {
            AdLog.debug(TAG, "Load ad restricted for: " + adParams.getAdFormat());
            failLoadRestricted(adParams, listener, "Ad Load Restrict");
            return true;
        }

        if (adHelper.getIdConfigs().isEmpty()) {
            failLoadRestricted(adParams, listener, "No filtered ids");
            return true;
        }

        // Past both checks, the result is whatever tryShowAd returns, with no listener callback.
        return AdConfigManager.getInstance().tryShowAd(context, adHelper.getAdFormat());
    }

    /**
     * 检查展示限制
     */
    public boolean checkShowRestrictions(PlacementParams params,
                                         AdInfo2 callParams,
                                            boolean isReady,
                                         AdListener2 listener,
                                         AdEventListener eventListener) {
        return checkShowRestricted(params, callParams, isReady, listener, eventListener);
    }

    /**
     * 处理加载失败限制的情况
     */
    public void failLoadRestricted(PlacementParams params,
                                   AdListener2 listener,
                                   String error) {
        // The status message is set even without a listener; the load result, failure log and
        // callback need one.
        params.setStatusMessage("Ad load failed");
        if (listener != null) {
            params.setLoadResult(error);
            AdEventLogger.logAdFailed(params, null);
            listener.onAdLoadFailed(params.getAdFormat(), error);
        }
        AdLog.debug(TAG, "Ad load restricted: " + params.getAdFormat());
    }

    /**
     * 广告显示被限制
     *
     * @param params  广告位置参数
     * @param listener 广告监听器
     * @param isReady  广告是否准备就绪
     */
    public void failShowRestricted(PlacementParams params, AdListener2 listener, boolean isReady) {
        // Records the caller's readiness with the second flag false, then logs the show with the
        // restriction reason.
        params.setPreloadFlags(isReady, false);
        AdEventLogger.logAdShow(params,"Ad Show Restrict");
        params.setStatusMessage("Ad load failed");
        if (listener != null) {
            params.setLoadResult("Ad Show Restrict");
            AdEventLogger.logAdFailed(params,null);
            listener.onAdDisplayFailed(params.getAdFormat(), "Ad Show Restrict");
        }
        AdLog.debug(TAG, "Ad show restricted: " + params.getAdFormat());
    }

    public void callAdShowFailed(String error, AdEventListener listener,
                                   AdInfo2 adInfo) {
        if (listener != null && adInfo != null) {
            // Not-ready and memory-limit failures both use code -1.
            listener.onAdDisplayFailed(adInfo, -1, error);
        } else {
            AdLog.warn(TAG, "callAdShowFailed: listener or adParams is null");
        }
    }

    public  void reportNotReady(String error, PlacementParams params,
                                   boolean isReady) {
        // Only the exact text "Ad Not Ready" gets a reason; e.g. with status "Ad load failed" it
        // becomes "Ad Not Ready, Reason: Ad load failed", and the load finish time is set to now.
        if ("Ad Not Ready".equals(error)) {
            error = appendReason(error, params);
        }
        params.setPreloadFlags(isReady, false);
        AdEventLogger.logAdShow(params, error);
        // A null error resets the load finish time to 0 after logging.
        if (error == null) {
            params.setLoadFinishTime(0);
        }
    }

    public  String appendReason(String error, PlacementParams params) {
        // A null error returns null without touching the load finish time.
        if (error == null) return null;

        String reason = "Reason: " + params.getStatusMessage();
        params.setLoadFinishTime(System.currentTimeMillis());
        return error + ", " + reason;
    }

    /**
     * 关闭后刷新
     */
    public void closeReload(Context context, Runnable loadRunnable) {
        boolean isOnline = AppUtils.isNetworkAvailable(context);
        AdLog.debug(TAG, "Close reload - network: " + isOnline);

        // The reload runs directly on the calling thread.
        if (config != null && config.isCloseReload() && isOnline) {
            AdLog.debug(TAG, "Executing close reload");
            loadRunnable.run();
        } else {
            AdLog.debug(TAG, "Close reload skipped - config: " +
                    (config != null && config.isCloseReload()));
        }
    }

    /**
     * 显示失败后刷新
     */
    public void closeReloadIfOnline(Context context, Runnable loadRunnable) {
        boolean isOnline = AppUtils.isNetworkAvailable(context);
        AdLog.debug(TAG, "Close reload - network: " + isOnline);

        if (isOnline) {
            AdLog.debug(TAG, "Executing close reload");
            loadRunnable.run();
        } else {
            AdLog.debug(TAG, "Close reload skipped - config: " +
                    (config != null && config.isCloseReload()));
        }
    }

    /**
     * 重置重试状态
     */
    public void resetRetry() {
        retryController.reset();
        AdLog.debug(TAG, "Retry state reset");
    }

    /**
     * 设置广告配置
     *
     * @param config 广告配置
     */
    public void setConfig(AdUnitBaseConfig config) {
        this.config = config;
    }

    /**
     * 判断广告加载是否被限制
     */
    public final boolean isAdRestricted(PlacementParams params) {
        // A true result from canLoadAd is treated as restricted by isLoadRestricted.
        return AdRestrictManager.getInstance().canLoadAd(params.getAdUnit());
    }

    /**
     * 检查广告展示限制
     */
    public final boolean checkShowRestricted(PlacementParams params,
                                       AdInfo2 callParams,
                                        boolean isReady,
                                       AdListener2 listener,
                                       AdEventListener eventListener) {
        // True means the show must be blocked. The checks short-circuit in this order:
        // restriction, readiness, then memory. Only the first failing one reports.
        return isShowRestricted(params, listener, isReady)
                || !checkReady(isReady, params, callParams, eventListener)
                || checkMemoryLimit(params, callParams, eventListener);
    }

    /**
     * 判断广告展示是否被限制
     */
    public final boolean isShowRestricted(PlacementParams params, AdListener2 listener, boolean isReady) {
        // A true result from canShowAd counts as restricted here and triggers the failure report.
        if (AdRestrictManager.getInstance().canShowAd(params.getAdUnit())) {
            AdLog.debug(TAG, "Show ad restricted for placement: " + params.getAdFormat());
            failShowRestricted(params, listener, isReady);
            return true;
        }

        return false;
    }
    /**
     * 检查广告是否准备就绪
     */
    public final boolean checkReady(boolean isAdReady,
                                PlacementParams params,
                                AdInfo2 callParams,
                                AdEventListener listener) {
        if (!isAdReady) {
            failNotReady(params, callParams, listener);
            return false;
        }
        return true;
    }

    public final boolean checkMemoryLimit(PlacementParams params,
                                     AdInfo2 callParams,
                                     AdEventListener listener) {
        // Without config, the memory check never blocks.
        if (config == null) {
            return false;
        }

        if (OxRemoteConfigHelper.isMemoryLimitReached(config)) {
            AdEventLogger.logMemoryLimited(params);
            callAdShowFailed("Memory limit reached", listener, callParams);
            return true;
        }

        return false;
    }


    public final void failNotReady(PlacementParams params,
                             AdInfo2 callParams,
                             AdEventListener listener) {
        callAdShowFailed("Ad Not Ready", listener, callParams);
        // Logged with readiness false, whatever the caller passed to checkReady.
        reportNotReady("Ad Not Ready", params, false);
    }

    public final void onNetworkChanged(Context context,
                                 boolean isAdReady,
                                 Runnable loadRunnable,
                                 Handler handler) {
        // The handler parameter, not the field, is passed on; checkReload supplies the field.
        boolean isOnline = AppUtils.isNetworkAvailable(context);
        AdLog.debug(TAG, "Network change - available: " + isOnline + ", ad ready: " + isAdReady);

        AdHelperUtil.onNetworkChanged(isOnline,
                isAdReady,
                config != null && config.isCloseReload(),
                loadRunnable,
                handler);
    }

    /**
     * 清理资源
     */
    public void destroy() {
        // Same effect as resetRetry, without its log line.
        retryController.reset();
        AdLog.debug(TAG, "OxStrategy destroyed");
    }
}
