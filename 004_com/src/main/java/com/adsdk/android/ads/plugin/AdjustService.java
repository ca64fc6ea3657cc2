package com.adsdk.android.ads.plugin;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Adjust 插件能力
 *
 */
public interface AdjustService {

    /**
     * 打点
     *
     * @param token  key
     * @param params value
     */
    void trackEvent(@NonNull final String token, @Nullable final Bundle params);

    /**
     * 广告 Revenue 打点
     *
     * @param source 广告打点源
     * @param params value
     **/
    void trackAdRevenue(@NonNull final String source, @Nullable final Bundle params);

    /**
     * Adjust 返回的 network
     *
     * @return network
     */
    @Nullable
    String getNetworkByAttribution();

    /**
     * Adjust 返回的 campaign
     *
     * @return campaign
     */
    @Nullable
    String getCampaignByAttribution();

    /**
     * Adjust 返回的 adid
     *
     * @return adid
     */
    @Nullable
    String getAdidByAttribution();
}
