// Stand-in for the Samsung Pen SDK (a device feature): reports the device unsupported, as the SDK does on phones
// without an S Pen, so no pen feature is ever enabled.
package com.samsung.android.sdk.pen;

import android.content.Context;
import android.os.Build;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Spen {
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!"samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
            throw new SsdkUnsupportedException(Build.BRAND + " is not supported.", SsdkUnsupportedException.VENDOR_NOT_SUPPORTED);
        }
        throw new SsdkUnsupportedException(Build.MODEL + " has no S Pen.", SsdkUnsupportedException.DEVICE_NOT_SUPPORTED);
    }

    /** initialize never succeeds here, so no feature is enabled. */
    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
