/*
 * Runs plugin registration when Android creates this ContentProvider. The platform creates
 * manifest-registered providers at process start, before `Application.onCreate`, so
 * `registerPlugins` runs before app code. Every data operation is final and answers with no data.
 */
package com.adsdk.android.ads.plugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * 插件 Register 的子类继承此类，并在 App::AndroidManifest 中注册为 ContentProvider
 *
 */
public abstract class PluginInitializerProvider extends ContentProvider {

    /**
     * 插件进行能力注册
     */
    public abstract void registerPlugins();

    /**
     * Final, so subclasses can only hook in through `registerPlugins`. Returning true tells
     * Android the provider loaded.
     */
    @Override
    public final boolean onCreate() {
        registerPlugins();
        return true;
    }

    /**
     * `query`, `getType` and `insert` return null, and `delete` and `update` report 0 rows, so the
     * provider never serves data.
     */
    @Nullable
    @Override
    public final Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public final String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public final Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public final int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public final int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }
}
