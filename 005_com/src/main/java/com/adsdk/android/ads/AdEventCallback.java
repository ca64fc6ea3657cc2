package com.adsdk.android.ads;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 广告事件上报回调接口。
 *
 * <p>外部通过参数可以自行处理 {@code eventName}、{@code properties}
 */
public interface AdEventCallback {

    /**
     * 广告事件上报触发。
     *
     * @param eventName  上报的事件名
     * @param properties 与事件绑定的业务参数集合，可能为 null
     */
    void onTrackEvent(@NonNull String eventName, @Nullable Bundle properties);

    /**
     * 安装至今的天数。
     */
    int getDayCountSinceInstall();
}
