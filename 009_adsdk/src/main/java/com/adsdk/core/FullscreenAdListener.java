package com.adsdk.core;

/**
 * 全屏广告事件监听器，扩展基础监听器
 * 增加广告显示/隐藏事件的回调方法
 */
public interface FullscreenAdListener extends AdEventListener {
    
    /**
     * 广告显示回调
     */
    void onAdShown();
    
    /**
     * 广告隐藏回调
     */
    void onAdHidden();
}
