/*
 * Callback contract through which a reporter identifies itself and hears of events received from
 * and sent to ad networks.
 */
package com.adsdk.core;

import android.os.Bundle;

/**
 * 广告归因回调接口
 */
public interface AdReporter {
    String getReporterName();

    String getReporterId();

    String getReporterVersion();

    void onEventReceived(String adNetwork, Bundle data);

    void onEventSent(String adNetwork, Bundle data);

}
