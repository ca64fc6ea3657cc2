package com.adsdk.core;

/**
 * 广告事件监听器
 */
public interface AdEventListener {

    /**
     * 广告加载成功
     */
    void onAdLoaded(AdEventParams params);

    /**
     * 广告加载失败
     *
     * @param params    事件参数
     * @param errorCode 错误码
     * @param message   错误信息
     */
    void onAdLoadFailed(AdEventParams params, int errorCode, String message);

    /**
     * 广告关闭
     */
    void onAdClosed(AdEventParams params);

    /**
     * 广告显示失败
     *
     * @param params    事件参数
     * @param errorCode 错误码
     * @param message   错误信息
     */
    void onAdShowFailed(AdEventParams params, int errorCode, String message);

    /**
     * 广告点击
     */
    void onAdClicked(AdEventParams params);

    /**
     * 广告展示
     */
    void onAdImpression(AdEventParams params);
}
