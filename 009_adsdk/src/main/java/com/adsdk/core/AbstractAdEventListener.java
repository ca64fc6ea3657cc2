package com.adsdk.core;

/**
 * 广告事件监听器通用抽象类
 * AdEventListener 的抽象基类
 */
public abstract class AbstractAdEventListener implements AdEventListener {

}
