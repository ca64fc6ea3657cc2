package com.adsdk.android.ads.openads;

import com.adsdk.a.k;

/**
 * 广告事件接口
 *
 */
public abstract class OpenAdsListener extends k {

}
