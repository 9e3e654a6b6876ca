package com.quasanor.tachograf.billing.util;

/**
 * Outcome of an in-app billing operation: a response code, where RESPONSE_OK is success, and a
 * message to show.
 */
public class IabResult {
    /**
     * Any other response code is a failure, and getMessage then gives the text to show.
     */
    public static final int RESPONSE_OK = 0;

    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }

    public boolean isSuccess() { return mResponse == RESPONSE_OK; }
}
