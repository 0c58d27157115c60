// Stand-in for the Samsung Pen SDK (a device feature): listener for a hovering pen.
package com.samsung.android.sdk.pen.engine;

import android.view.MotionEvent;
import android.view.View;

public interface SpenHoverListener {
    boolean onHover(View view, MotionEvent event);
}
