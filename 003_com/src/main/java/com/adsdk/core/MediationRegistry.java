/*
 * Holds ad platform adapters in a concurrent map keyed by platform name and starts their SDKs
 * together. initializeAdapters keeps only the requested platforms that are registered and calls
 * init on each. Every callback goes through handleInitResult, which shares a countdown and a
 * first-error slot across all adapters, so the caller's listener fires once, after the last
 * result. areAllInitialized answers from each adapter's isReady rather than from any state kept
 * here.
 */
package com.adsdk.core;

import android.content.Context;
import android.text.TextUtils;

import com.adsdk.android.ads.OnSdkInitializationListener;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 运行时管理所有{@link AdSdkFacade}实例，按广告平台名称索引注册
 */
public final class MediationRegistry {

    public final Map<String, AdSdkFacade> adapters = new ConcurrentHashMap<>();

    /**
     * 注册{@link AdSdkFacade}
     *
     * @return 返回当前实例，支持链式注册
     */
    public MediationRegistry register(String platform, AdSdkFacade provider) {
        // A second registration under the same name replaces the earlier adapter.
        adapters.put(platform, provider);
        return this;
    }

    /**
     * 获取指定平台{@link AdSdkFacade}
     */
    public AdSdkFacade getAdapter(String platform) {
        return adapters.get(platform);
    }

    /**
     * 判断指定平台{@link AdSdkFacade}是否有注册
     *
     */
    public boolean isRegistered(String platform) {
        return adapters.containsKey(platform);
    }

    /**
     * 判断指定的所有平台是否均已注册且就绪；集合为空时返回false。
     */
    public boolean areAllInitialized(Set platformNames) {
        if (platformNames == null || platformNames.isEmpty()) {
            return false;
        }
        for (String platformName : (Set<String>) platformNames) {
            AdSdkFacade adapter = getAdapter(platformName);
            if (adapter == null || !adapter.isReady()) {
                return false;
            }
        }
        return true;
    }

    /**
     * 初始化所有指定且已注册的{@link AdSdkFacade}。
     * 在所有{@link OnSdkInitializationListener#onInitializationComplete()} /
     * {@link OnSdkInitializationListener#onInitializationFailed(String)}
     * 都返回结果之后回调传入的listener；任一失败时回调首个失败信息。
     * <p>
     * 每个{@link AdSdkFacade}的结果只计入一次，重复回调被忽略。
     */
    public void initializeAdapters(Context context, String appKey, Set platforms, OnSdkInitializationListener listener) {
        // LinkedHashSet keeps the caller's order for the init calls and drops unregistered names
        // without an error.
        Set<String> activePlatforms = new LinkedHashSet<>();
        for (String platform : (Set<String>) platforms) {
            if (isRegistered(platform)) {
                activePlatforms.add(platform);
            }
        }

        // When no platform remains the listener gets a failure at once, because no adapter
        // callback would ever reach the countdown.
        if (activePlatforms.isEmpty()) {
            if (listener != null) {
                listener.onInitializationFailed("No registered mediation platform to initialize");
            }
            return;
        }

        AtomicInteger remaining = new AtomicInteger(activePlatforms.size());
        AtomicReference<String> failure = new AtomicReference<>();

        for (String platform : activePlatforms) {
            AdSdkFacade adapter = getAdapter(platform);
            // There is one flag per adapter, so a repeated or mixed complete/failed callback from
            // the same adapter passes compareAndSet only once and cannot decrement remaining
            // twice.
            AtomicBoolean completed = new AtomicBoolean();
            adapter.init(context, appKey, new OnSdkInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    if (completed.compareAndSet(false, true)) {
                        handleInitResult(remaining, failure, null, listener);
                    }
                }

                @Override
                public void onInitializationFailed(String error) {
                    if (completed.compareAndSet(false, true)) {
                        handleInitResult(remaining, failure, error, listener);
                    }
                }
            });
        }
    }

    /**
     * 汇总单个{@link AdSdkFacade#init}的结果，在所有调用均返回结果之后回调listener。
     * @param failure 记录首个失败信息
     */
    public final void handleInitResult(AtomicInteger remaining, AtomicReference failure, String error, OnSdkInitializationListener listener) {
        // A null or empty error counts as success, and compareAndSet keeps only the first failure
        // to arrive. With platforms A, B and C, if B reports "x" before C reports "y", remaining
        // goes 3, 2, 1, 0 and the listener receives "x".
        if (!TextUtils.isEmpty(error)) {
            failure.compareAndSet(null, error);
        }
        // The listener is called from whichever adapter callback brings the count to zero, on that
        // callback's thread.
        if (remaining.decrementAndGet() == 0 && listener != null) {
            String failureMessage = (String) failure.get();
            if (TextUtils.isEmpty(failureMessage)) {
                listener.onInitializationComplete();
            } else {
                listener.onInitializationFailed(failureMessage);
            }
        }
    }
}
