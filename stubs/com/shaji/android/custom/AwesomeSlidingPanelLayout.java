// Stand-in for the maker's sliding panel (com.shaji): a FrameLayout whose first child is the slidable view and whose
// second child, if any, is the header's expand view (it sits over the slidable view's top row, as tall as that row).
// Collapsed, the children slide down by the slidable view's height less the header's, so only the header row shows;
// expandPane/collapsePane animate the slide, and with sliding enabled the panel follows a vertical drag. It can play
// an animation when shown or hidden.
package com.shaji.android.custom;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public class AwesomeSlidingPanelLayout extends FrameLayout {
    /** slideOffset runs from 0 (collapsed) to 1 (expanded). */
    public interface OnPanelSlideListener {
        void onPanelSlide(float slideOffset);

        void onPanelCollapsed();

        void onPanelExpanded();

        void onPanelExpandStarted();

        void onPanelDragFinished();

        void onPanelNotifyChange();
    }

    private static final int SLIDE_DURATION_MS = 300;

    private OnPanelSlideListener mListener;
    private boolean mExpanded, mSlidingEnabled = true, mAnimateOnVisibilityChange, mDragging;
    private float mOffset, mDownY, mDownOffset;
    private Animation mInAnimation, mOutAnimation;
    private ValueAnimator mAnimator;
    private final int mTouchSlop;

    public AwesomeSlidingPanelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AwesomeSlidingPanelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnPanelSlideListener(OnPanelSlideListener listener) {
        mListener = listener;
    }

    public View getSlidableView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    public View getHeaderExpanded() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void expandPane() {
        slideTo(true);
    }

    public void collapsePane() {
        slideTo(false);
    }

    public void setVisibilityInAnimation(Animation animation) {
        mInAnimation = animation;
    }

    public void setVisibilityOutAnimation(Animation animation) {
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

    private int getSlideRange() {
        View slidable = getSlidableView(), header = getHeaderExpanded();
        return slidable == null ? 0 : Math.max(0, slidable.getHeight() - (header == null ? 0 : header.getHeight()));
    }

    private void placeChildren() {
        float translation = (1 - mOffset) * getSlideRange();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(translation);
        }
    }

    private void setOffset(float offset) {
        mOffset = Math.max(0, Math.min(1, offset));
        placeChildren();
        if (mListener != null) mListener.onPanelSlide(mOffset);
    }

    private void slideTo(final boolean expand) {
        mExpanded = expand;
        if (mAnimator != null) mAnimator.cancel();
        if (expand && mListener != null) mListener.onPanelExpandStarted();
        float target = expand ? 1 : 0;
        if (getSlideRange() == 0 || mOffset == target) {
            setOffset(target);
            onSlideFinished();
            return;
        }
        mAnimator = ValueAnimator.ofFloat(mOffset, target).setDuration(SLIDE_DURATION_MS);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) onSlideFinished();
            }
        });
        mAnimator.start();
    }

    private void onSlideFinished() {
        if (mListener == null) return;
        if (mExpanded) mListener.onPanelExpanded();
        else mListener.onPanelCollapsed();
        mListener.onPanelNotifyChange();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeChildren();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mSlidingEnabled) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startDrag(event);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - mDownY) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View slidable = getSlidableView();
        if (!mSlidingEnabled || slidable == null) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                // The gesture is taken only when it starts on the part of the panel that shows.
                return event.getY() >= slidable.getTop() + slidable.getTranslationY();
            case MotionEvent.ACTION_MOVE:
                int range = getSlideRange();
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) mDragging = true;
                if (mDragging && range > 0) {
                    if (mAnimator != null) mAnimator.cancel();
                    setOffset(mDownOffset - (event.getY() - mDownY) / range);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    if (mListener != null) mListener.onPanelDragFinished();
                    slideTo(mOffset > 0.5f);
                }
                return true;
        }
        return true;
    }

    private void startDrag(MotionEvent event) {
        mDownY = event.getY();
        mDownOffset = mOffset;
        mDragging = false;
    }
}
