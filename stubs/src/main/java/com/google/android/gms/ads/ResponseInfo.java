// Stand-in for the Google Mobile Ads SDK class of this name, written for this project from how its code calls it; not the real SDK.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Information about the response that filled (or failed) a request. */
public final class ResponseInfo {
    private final String responseId;
    private final String mediationAdapterClassName;
    private final Bundle responseExtras;
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(String responseId, String mediationAdapterClassName, Bundle responseExtras,
            List<AdapterResponseInfo> adapterResponses) {
        this.responseId = responseId;
        this.mediationAdapterClassName = mediationAdapterClassName;
        this.responseExtras = responseExtras == null ? new Bundle() : responseExtras;
        this.adapterResponses = adapterResponses == null ? new ArrayList<>() : adapterResponses;
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }

    @Override
    public String toString() {
        // Gives only the id and adapter, while the real ResponseInfo's toString is a JSON dump of
        // the whole response.
        return "ResponseInfo{id=" + responseId + ", adapter=" + mediationAdapterClassName + "}";
    }
}
