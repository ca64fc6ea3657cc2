package com.adsdk.core;

import android.content.Context;
import android.os.Bundle;

/**
 * 事件追踪回调接口
 */
public interface EventTracker {
    /**
     * 事件追踪回调
     *
     * @param context   Context
     * @param eventName 事件名称
     * @param params    事件参数
     */
    void track(Context context, String eventName, Bundle params);
}
