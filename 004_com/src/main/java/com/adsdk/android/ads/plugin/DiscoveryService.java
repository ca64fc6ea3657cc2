package com.adsdk.android.ads.plugin;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;

/**
 * 广告收益上报相关的插件能力
 */
public interface DiscoveryService {

    /**
     * AppLovin 广告收益上报
     *
     * @param context 上下文
     * @param bundle 参数，保持对应字段与值
     */
    void logMaxImpressionRevenue(@Nullable final Context context, @Nullable final Bundle bundle);

    /**
     * AdMob 广告收益上报
     *
     * @param context 上下文
     * @param bundle 参数，保持对应字段与值
     */
    void logAdmobImpressionRevenue(@Nullable final Context context,@Nullable final Bundle bundle);
}
