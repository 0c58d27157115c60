// Stand-in for the in-app billing helper: the outcome of a billing operation (response 0 = success).
package com.privotec.measuremap.inapppurchase;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
