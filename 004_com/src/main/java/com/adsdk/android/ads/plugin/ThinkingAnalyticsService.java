package com.adsdk.android.ads.plugin;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ThinkingAnalytics 插件能力
 *
 */
public interface ThinkingAnalyticsService {
    /**
     * 通过 ThinkingAnalytics 打点
     *
     * @param context 上下文
     * @param eventId 事件 key
     * @param bundle 参数
     */
    void trackEvent(@Nullable final Context context,@NonNull final String eventId,@Nullable final Bundle bundle);
}
