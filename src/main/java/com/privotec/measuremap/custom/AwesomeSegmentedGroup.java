/*
 * Styles each RadioButton child of this RadioGroup once, after inflation, as one segment of a
 * joined control. Each button gets a state-list background: filled with the primary colour when
 * checked, transparent otherwise, and outlined in that colour in both states. Its text colour
 * switches between white and the primary colour in the same way. Corner rounding follows the
 * child's position and the group's orientation, so only the outer corners of the row or column are
 * rounded.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.privotec.measuremap.R;

/**
 * RadioGroup drawn as a segmented control: its radio buttons become joined segments in an
 * outlined box, the checked one filled with the theme colour.
 */
public class AwesomeSegmentedGroup extends RadioGroup {
    private final int mColor;
    private final float mRadius;
    private final int mStroke;

    public AwesomeSegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density converts dp to pixels for the corner radius and the outline width.
        float density = getResources().getDisplayMetrics().density;
        mColor = ContextCompat.getColor(context, R.color.colorPrimary);
        mRadius = 5 * density;
        // The outline is never thinner than one pixel. For example, density 0.75 rounds to 1 px,
        // and density 3 gives 3 px.
        mStroke = Math.max(1, Math.round(density));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Styling runs only here, after the children have been inflated, so buttons added later
        // are left unstyled.
        updateBackground();
    }

    private void updateBackground() {
        // The count includes children that are not RadioButtons, so "first" and "last" are
        // positions among all children.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton)) {
                continue;
            }
            RadioButton button = (RadioButton) child;
            float r = mRadius;
            float[] radii;
            if (count == 1) {
                // GradientDrawable takes an x/y radius pair for each corner, in the order
                // top-left, top-right, bottom-right, bottom-left.
                radii = new float[]{r, r, r, r, r, r, r, r};
            } else if (i == 0) {
                // A horizontal group rounds the left corners of its first segment, and a vertical
                // group rounds its top corners.
                radii = (getOrientation() == HORIZONTAL) ? new float[]{r, r, 0, 0, 0, 0, r, r} : new float[]{r, r, r, r, 0, 0, 0, 0};
            } else if (i == count - 1) {
                // The last segment mirrors the first: its right corners are rounded in a
                // horizontal group, its bottom corners in a vertical one.
                radii = (getOrientation() == HORIZONTAL) ? new float[]{0, 0, r, r, r, r, 0, 0} : new float[]{0, 0, 0, 0, r, r, r, r};
            } else {
                // Middle segments keep square corners, since all eight radii are zero.
                radii = new float[8];
            }
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_checked}, segment(radii, mColor));
            // An empty state set matches every state, so it must be added after the checked entry.
            // Otherwise it would be matched first and the checked fill would never show.
            background.addState(new int[0], segment(radii, Color.TRANSPARENT));
            button.setBackground(background);
            // Removes the radio circle, so only the segment background and the text remain.
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Color.WHITE, mColor}));
        }
    }

    private GradientDrawable segment(float[] radii, int fill) {
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadii(radii);
        d.setColor(fill);
        d.setStroke(mStroke, mColor);
        return d;
    }
}
