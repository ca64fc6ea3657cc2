package com.adsdk.android.ads.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 配置相关的插件能力
 *
 */
public interface ConfigProvider {
    /**
     * 获取配置中定义的 Integer 值
     *
     * @param key Integer 的 key
     * @param defValue 默认值
     * @return 对应的值
     */
    int getInt(@NonNull final String key, final int defValue);

    /**
     * 获取配置中定义的 String 值
     *
     * @param key String 的 key
     * @param defValue 默认值
     * @return 对应的值
     */
    @Nullable
    String getString(@NonNull final String key, @Nullable final String defValue);

    /**
     * 获取配置中定义的 Double 值
     *
     * @param key Double 的 key
     * @param defValue 默认值
     * @return 对应的值
     */
    double getDouble(@NonNull final String key, final double defValue);

    /**
     * 获取配置中定义的 boolean 值
     *
     * @param key boolean 的 key
     * @param defValue 默认值
     * @return 对应的值
     */
    boolean getBool(@NonNull final String key, final boolean defValue);
}
