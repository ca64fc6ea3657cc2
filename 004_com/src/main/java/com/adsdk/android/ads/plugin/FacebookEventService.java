package com.adsdk.android.ads.plugin;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * FaceBook 插件能力
 *
 */
public interface FacebookEventService {
    /**
     * 通过 FaceBook 打点
     *
     * @param context 上下文
     * @param eventId 事件 ID
     * @param bundle 参数
     */
    void trackEvent(@Nullable final Context context, @NonNull final String eventId, @Nullable final Bundle bundle);
}
