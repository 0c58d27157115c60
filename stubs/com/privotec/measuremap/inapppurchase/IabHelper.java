// Stand-in for the in-app billing helper (billing service): answers unpaid. Setup succeeds, the inventory holds no
// purchase and a purchase flow ends with "billing unavailable"; it never answers "already owned" nor reports a
// purchase. Listeners are called on the main thread, after the call returns.
package com.privotec.measuremap.inapppurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;

    public IabHelper(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                        "Billing is unavailable, " + sku + " cannot be bought."), null);
            }
        });
    }

    /** No purchase screen is ever started, so no activity result belongs to a purchase flow. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }

    private void post(Runnable runnable) {
        if (mDebugLog) Log.d(TAG, "Billing request answered unpaid by the stand-in.");
        mHandler.post(runnable);
    }
}
