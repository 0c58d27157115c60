package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Toolbar icon button whose icon can be tinted to suit the toolbar background. The tint stays on
 * images set later.
 */
public class ToolbarImageButton extends ImageButton {

    public ToolbarImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void tintDrawable(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
