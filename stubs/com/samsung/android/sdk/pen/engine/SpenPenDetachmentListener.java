// Stand-in for the Samsung Pen SDK (a device feature): listener for the pen leaving or entering its slot.
package com.samsung.android.sdk.pen.engine;

public interface SpenPenDetachmentListener {
    void onDetached(boolean detached);
}
