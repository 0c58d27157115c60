// Stand-in for the maker's card view (com.shaji): a CardView that can play an animation when shown or hidden.
package com.shaji.android.custom;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.animation.Animation;

public class AwesomeCardView extends CardView {
    private Animation mInAnimation, mOutAnimation;
    private boolean mAnimateOnVisibilityChange;

    public AwesomeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInAnimation(Animation animation) {
        mInAnimation = animation;
    }

    public void setOutAnimation(Animation animation) {
        mOutAnimation = animation;
    }

    public void setAnimateOnVisibilityChange(boolean animate) {
        mAnimateOnVisibilityChange = animate;
    }

    /** A hidden view with a running animation is still drawn by its parent until the animation ends. */
    @Override
    public void setVisibility(int visibility) {
        if (mAnimateOnVisibilityChange && visibility != getVisibility()) {
            Animation animation = visibility == VISIBLE ? mInAnimation : mOutAnimation;
            if (animation != null) {
                startAnimation(animation);
            }
        }
        super.setVisibility(visibility);
    }
}
