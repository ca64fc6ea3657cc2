// Stand-in for the AppLovin SDK class of this name, written for this project from how its code
// calls it; not the real AppLovin SDK.
package com.applovin.mediation.adapter;

import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;

/** An adapter error: its own code and message plus the third-party network code and message. */
public class MaxAdapterError implements MaxError {
    public static final MaxAdapterError UNSPECIFIED = new MaxAdapterError(-5200, "Unspecified error");
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No fill");
    public static final MaxAdapterError NO_CONNECTION = new MaxAdapterError(-5201, "No connection");
    public static final MaxAdapterError SERVER_ERROR = new MaxAdapterError(-5202, "Server error");
    public static final MaxAdapterError INTERNAL_ERROR = new MaxAdapterError(-5203, "Internal error");
    public static final MaxAdapterError AD_NOT_READY = new MaxAdapterError(-5204, "Ad not ready");

    private final int code;
    private final String errorMessage;
    private final int thirdPartyErrorCode;
    private final String thirdPartyErrorMessage;

    public MaxAdapterError(int code, String errorMessage) {
        this(code, errorMessage, 0, "");
    }

    public MaxAdapterError(int code, String errorMessage, int thirdPartyErrorCode, String thirdPartyErrorMessage) {
        this.code = code;
        this.errorMessage = errorMessage;
        this.thirdPartyErrorCode = thirdPartyErrorCode;
        this.thirdPartyErrorMessage = thirdPartyErrorMessage;
    }

    @Override
    public int getCode() {
        return code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getMessage() {
        return errorMessage;
    }

    public int getThirdPartyErrorCode() {
        return thirdPartyErrorCode;
    }

    public String getThirdPartyErrorMessage() {
        return thirdPartyErrorMessage;
    }

    @Override
    public MaxAdWaterfallInfo getWaterfall() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxAdapterError{code=" + code + ", message=" + errorMessage
                + ", thirdPartyCode=" + thirdPartyErrorCode + ", thirdPartyMessage=" + thirdPartyErrorMessage + "}";
    }
}
