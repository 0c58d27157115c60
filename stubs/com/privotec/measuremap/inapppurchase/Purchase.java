// Stand-in for the in-app billing helper: an owned product. The stand-in never reports one.
package com.privotec.measuremap.inapppurchase;

public class Purchase {
    private final String mSku, mOrderId, mDeveloperPayload;

    private Purchase(String sku, String orderId, String developerPayload) {
        mSku = sku;
        mOrderId = orderId;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }
}
