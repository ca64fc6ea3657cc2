/*
 * Base for one ad unit's load task. It carries the unit config, the placement params of the
 * current request, a metrics record built at construction and a score the loader sorts by.
 * Subclasses supply loading, readiness, the listener and release. The shared methods fill in
 * metrics and log adapter request, loaded and failed events, and helpers run work on the main
 * thread.
 */
package com.adsdk.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.adsdk.android.ads.config.adconfig.OxAdConfigManager;

import java.util.HashMap;
import java.util.Locale;

/** @noinspection unused*/
public abstract class AdTaskBase {
    /**
     * Only a non-null value can replace it through setActivity.
     */
    public Activity activity;
    public final IdConfig adUnitConfig;

    public PlacementParams placementParams;
    /**
     * Never null: a missing option map becomes an empty one.
     */
    public final HashMap extras;
    /**
     * Built once from the config and the first placement params; setPlacementParams leaves it in
     * place.
     */
    public AdInfo metrics;
    /**
     * Shared by all tasks and bound to the main looper.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public double price;
    /**
     * Sort key for the loader's ready list, highest first; 0 until setScore is called.
     */
    public double score;
    public boolean floor;

    /**
     * placementParams and adUnitConfig must be non-null, since both are read here to build metrics
     * and the floor flag.
     */
    public AdTaskBase(PlacementParams placementParams, IdConfig adUnitConfig, Activity activity, HashMap optionParam) {
        this.activity = activity;
        this.adUnitConfig = adUnitConfig;
        this.placementParams = placementParams;

        this.extras = (optionParam != null) ? optionParam : new HashMap();
        this.metrics = new AdInfo(adUnitConfig, placementParams.getAdFormat(), placementParams.getAdUnit(), placementParams.getLoadStartTime());
        this.floor = OxAdConfigManager.getInstance().isFloorID(adUnitConfig.getWeight(), placementParams.getAdUnit(), placementParams.getAdFormat());
    }

    public boolean isFloor() {
        return floor;
    }

    //자신의 AdUnitId를 반환
    public String getAdUnitId() {
        // Taken from metrics, so it is whatever id AdInfo took from the config at construction.
        return getMetrics().getUnitId();
    }

    //자신의 가중치 점수를 반환
    public double getScore() {
        return score;
    }
    //자신의 새로운 가중치를 설정
    public void setScore(double score) {
        this.score = score;
    }

    public void setLoadTimeout(long timeout) {
        getMetrics().setLoadCount(timeout);
    }

    //화면에 보여줄 activity를 설정
    public void setActivity(Activity activity) {
        if (activity != null) {
            this.activity = activity;
        }
    }

    public void setPlacementParams(PlacementParams placementParams) {
        this.placementParams = placementParams;
    }

    public AdInfo getMetrics() {
        return metrics;
    }

    // Whether the ad is loaded and ready to display.
    public abstract boolean isReady();

    public abstract void setListener(AdTaskListener listener);

    public abstract void loadAd(String packageName);

    public abstract void release();

    public abstract void notifyEvent(String event, String message);

    public PlacementParams getPlacementParams() {
        return placementParams;
    }

    public String getAdUnitName() {
        return getPlacementParams().getAdFormat();
    }

    public IdConfig getAdUnitConfig() { return adUnitConfig; }

    /**
     * Fills metrics in order (price strings, requested mark, request time from the current params,
     * then the segment rule type) before the request event logs them.
     */
    public void recordStats() {
        getMetrics().setExtra(formatPrice(price), formatPrice(adUnitConfig.getDynamic()));
        getMetrics().markRequested();
        getMetrics().setRequestTime(getPlacementParams().getLoadStartTime());
        applySegments();
        AdEventLogger.logAdAdapterRequest(getPlacementParams(), getMetrics());
    }

    public void reportLoad() {
        AdEventLogger.logAdAdapterLoaded(getPlacementParams(), getMetrics());
    }

    /**
     * The message goes into the rule-type slot of metrics, the same slot applySegments writes,
     * before the failure event is logged.
     */
    public void recordError(String errorMsg) {
        getMetrics().setRuleType(errorMsg);
        AdEventLogger.logAdAdapterFailed(getPlacementParams(), getMetrics());
    }

    public String formatPrice(double price) {
        // Locale.US keeps a dot as the separator; 1.5 gives 1.50 and 0.456 gives 0.46.
        return String.format(Locale.US, "%.2f", price);
    }

    public boolean bothPositive(double a, double b) {
        return a > 0 && b > 0;
    }

    public boolean isActivityAlive() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public void runOnMain(Runnable task) {
        if (task == null) {
            return;
        }
        // Runs inline when already on the main thread, otherwise posts; a null task is ignored.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public void runDelayed(Runnable task, long delayMs) {
        if (task == null) {
            return;
        }
        // Always posts, even from the main thread.
        mainHandler.postDelayed(task, delayMs);
    }

    public final void applySegments() {
        // Only secure configs get the user value for this placement's format as their rule type.
        if (adUnitConfig.isSecure()) {
            AdLog.debug("setSegments adUnitID : " + getAdUnitId());
            String userValue = UserValueManager.getInstance().getUserValueByAdUnitName(placementParams.getAdFormat());
            getMetrics().setRuleType(userValue);
        }
    }

    public interface AdTaskListener {
        void onSuccess(AdTaskBase task);

        void onFailure(AdTaskBase task, String error);
    }
}
