package com.adsdk.core;

/**
 * AdCallback 的抽象基类，不添加任何实现。
 */
public abstract class AdCallbackBase implements AdCallback {
}
