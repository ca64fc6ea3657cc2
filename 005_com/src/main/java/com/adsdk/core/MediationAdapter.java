/*
 * Base class for mediation adapters: it holds the shared init state, which starts at
 * NOT_INITIALIZED and which isInitialized compares to INITIALIZED. It gives a no-op default for
 * every optional hook.
 */
package com.adsdk.core;

import android.app.Activity;

// 각 미디에이션 어댑터가 따라야 하는 규칙을 정의하는 기반 클래스
public abstract class MediationAdapter {
    public InitState state = InitState.NOT_INITIALIZED;

    public abstract void showDebugger(Activity activity);

    public void setVerbose(boolean verbose) {
    }

    public boolean isInitialized() {
        return state == InitState.INITIALIZED;
    }

    public void setUserConsent(boolean consent) {
    }

    public void setMuted2(boolean muted) {
    }

    public void updateUserLevel(int level) {
    }

    public void setUserId(String userId) {
    }
}
