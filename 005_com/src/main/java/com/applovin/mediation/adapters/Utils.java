/*
 * Static helpers that read and write string entries in the server and custom parameter bundles of
 * MAX initialization and response parameters. Reads return null when the bundle is absent, and
 * writes do nothing when the bundle is absent or the value is null or empty.
 */
package com.applovin.mediation.adapters;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;

public class Utils {
    /**
     * Key under which the app id is read from the server parameters.
     */
    private static final String KEY_APP_ID = "app_id";

    @Nullable
    public static String getAppId(@NonNull final MaxAdapterInitializationParameters parameters) {
        Bundle serverParameters = parameters.getServerParameters();
        if (serverParameters == null) return null;

        return serverParameters.getString(KEY_APP_ID);
    }

    public static void putServerParameters(@NonNull final MaxAdapterInitializationParameters parameters, @NonNull String key, String value) {
        // TextUtils.isEmpty treats null and empty alike, so neither one overwrites an existing
        // entry.
        if (TextUtils.isEmpty(value)) return;

        Bundle serverParameters = parameters.getServerParameters();
        if (serverParameters == null) return;

        serverParameters.putString(key, value);
    }

    @Nullable
    public static String getCustomParameter(@NonNull final MaxAdapterInitializationParameters parameters, @NonNull String key) {
        // Reads from the custom bundle rather than the server bundle; a missing key also yields
        // null.
        Bundle customParameters = parameters.getCustomParameters();
        if (customParameters == null) return null;

        return customParameters.getString(key);
    }

    @Nullable
    public static String getCustomParameter(@NonNull final MaxAdapterResponseParameters parameters, @NonNull String key) {
        Bundle customParameters = parameters.getCustomParameters();
        if (customParameters == null) return null;

        return customParameters.getString(key);
    }

    public static void putServerParameters(@NonNull final MaxAdapterResponseParameters parameters, @NonNull String key, String value) {
        if (TextUtils.isEmpty(value)) return;

        Bundle serverParameters = parameters.getServerParameters();
        if (serverParameters == null) return;

        serverParameters.putString(key, value);
    }
}
