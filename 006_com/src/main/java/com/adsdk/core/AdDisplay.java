package com.adsdk.core;

import android.view.ViewGroup;

/**
 * 定义广告展示的基本操作
 */
public interface AdDisplay {

    /**
     * 显示广告
     * @param adViewLayout 广告容器
     */
    void showAd(ViewGroup adViewLayout);

    /**
     * 隐藏广告
     */
    void hidAd();
}
