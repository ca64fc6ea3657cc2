/*
 * Lists the ad platform identifiers as string constants and keeps the annotation in source only.
 */
package com.adsdk.android.ads.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface Platform {
    String MAX = "max";
    String ADMOB = "admob";
}
