package com.adsdk.core;

/**
 * 广告事件监听器通用接口
 * 定义所有广告类型的核心事件回调方法
 * 包括广告加载、显示、点击和关闭等基础事件
 */
public interface AdEventListener {
    
    /**
     * 广告加载成功回调
     * @param adInfo 广告相关信息
     */
    void onAdLoaded(AdInfo2 adInfo);
    
    /**
     * 广告加载失败回调
     * @param adInfo 广告相关信息
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    void onAdLoadFailed(AdInfo2 adInfo, int errorCode, String errorMsg);
    
    /**
     * 广告显示成功回调
     * @param adInfo 广告相关信息
     */
    void onAdDisplayed(AdInfo2 adInfo);
    
    /**
     * 广告显示失败回调
     * @param adInfo 广告相关信息
     * @param error 错误码
     * @param message 错误信息
     */
    void onAdDisplayFailed(AdInfo2 adInfo, int error, String message);
    
    /**
     * 广告点击回调
     * @param adInfo 广告相关信息
     */
    void onAdClicked(AdInfo2 adInfo);
    
    /**
     * 广告关闭回调
     * @param adInfo 广告相关信息
     */
    void onAdClosed(AdInfo2 adInfo);
}
