package com.adsdk.android.ads.plugin;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Firebase 插件能力
 *
 */
public interface FirebaseAnalyticsService {
    /**
     * 通过 Firebase 打点
     *
     * @param context 上下文
     * @param token 事件 key
     * @param params 参数
     */
    void trackEvent(@Nullable final Context context, @NonNull final String token, @Nullable final Bundle params);

    /**
     * 设置 Firebase 中用户相关的属性
     *
     * @param context 上下文
     * @param key 数据的 key
     * @param value 数据的 value
     */
    void setUserProperty(@Nullable final Context context, @Nullable final String key, @Nullable final String value);

    /**
     * 广告收益上报
     *
     * @param context 上下文
     * @param bundle 参数
     */
    void logFirebaseAdImp(@Nullable final Context context, @Nullable final Bundle bundle);

    /**
     * 获取 Firebase 的 ID
     *
     * @param context 上下文
     * @return Firebase 的用户 ID
     */
    @NonNull
    String getFirebaseId(@Nullable final Context context);
}
