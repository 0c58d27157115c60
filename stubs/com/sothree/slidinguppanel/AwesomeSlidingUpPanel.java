// Stand-in for the maker's sliding-up panel (com.sothree fork): a plain FrameLayout; the code uses its panel states.
package com.sothree.slidinguppanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AwesomeSlidingUpPanel extends FrameLayout {
    public enum PanelState {
        EXPANDED, COLLAPSED
    }

    public AwesomeSlidingUpPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
