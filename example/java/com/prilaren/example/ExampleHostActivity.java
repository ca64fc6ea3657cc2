/*
 * Starts the ad SDK as soon as the activity is created, passing an app id, a privacy policy link
 * and a listener through the options builder. The listener only prints. It prints completion with
 * the mediation platform the SDK reports for this activity, failure with its message, and the
 * consent check result.
 */
package com.prilaren.example;

import android.app.Activity;
import android.os.Bundle;

import com.adsdk.android.ads.OnSdkInitializationListener;
import com.adsdk.android.ads.OxAdSdkInitOptions;
import com.adsdk.android.ads.OxAdSdkManager;

/**
 * Example host app: starts the SDK with an app id and prints what the SDK answers.
 */
public class ExampleHostActivity extends Activity {

    public static final String APP_ID = "example-app-id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize is called after super.onCreate, so the activity is a set-up Context when
        // passed. The listener methods run later, whenever the SDK reports.
        OxAdSdkManager.getInstance().initialize(this, new OxAdSdkInitOptions.Builder(APP_ID)
                .setPrivacyPolicyLink("https://example.com/privacy")
                .setInitializationListener(new OnSdkInitializationListener() {
                    @Override
                    public void onInitializationComplete() {
                        // The platform is asked for with this activity as context, after
                        // initialization has completed.
                        System.out.println("OxAdSdk: initialization complete, platform "
                                + OxAdSdkManager.getInstance().getMediationPlatform(ExampleHostActivity.this));
                    }

                    @Override
                    public void onInitializationFailed(String msg) {
                        System.out.println("OxAdSdk: initialization failed: " + msg);
                    }

                    @Override
                    public void onConsentCheckResult(boolean hasDialog) {
                        System.out.println("OxAdSdk: consent check result, subject to GDPR: " + hasDialog);
                    }
                })
                .build());
    }
}
