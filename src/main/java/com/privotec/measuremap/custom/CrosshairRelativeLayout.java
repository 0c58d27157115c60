/*
 * Handles drags itself. While gestures are enabled it intercepts every touch, so its children
 * never receive them. It moves itself by setting its translation relative to where the drag began.
 * A move becomes a drag once the finger travels beyond the system touch slop; from then on, each
 * move reports the centre before and after.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * The crosshair. Dragging it moves it over the map by its translation; a tap without a drag is a
 * click. Every gesture ends with onTouchUp, which comes before onClick.
 */
public class CrosshairRelativeLayout extends RelativeLayout {

    public interface OnActionListener {
        void onClick();

        /** x, y: the crosshair centre in the parent after the move; oldX, oldY: before it. */
        void onMove(float x, float y, float oldX, float oldY);

        void onMoveStart();

        void onTouchUp(boolean wasMoving);
    }

    private OnActionListener mListener;
    private boolean mGesturesEnabled = true;
    private final int mTouchSlop;
    /**
     * Raw screen coordinates are used because the view moves under the finger. The new translation
     * is always the translation at down plus the raw delta, so there is no drift.
     */
    private float mDownRawX, mDownRawY, mDownTransX, mDownTransY;
    private boolean mMoving;

    public CrosshairRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnActionListener(OnActionListener listener) {
        mListener = listener;
    }

    public void setGesturesEnabled(boolean enabled) {
        mGesturesEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The crosshair's own images must not take the drag.
        return mGesturesEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mGesturesEnabled) {
            // When disabled, interception is also off, so the gesture goes to the children.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops any running position animation, so the translation read next is the one
                // actually shown.
                animate().cancel();
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownTransX = getTranslationX();
                mDownTransY = getTranslationY();
                mMoving = false;
                setPressed(true);
                return true;

            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX, dy = event.getRawY() - mDownRawY;
                // With a slop of 24 px, a drag of (15, 20) is 25 px long and starts the move. The
                // full delta is then applied, including the slop distance.
                if (!mMoving && Math.hypot(dx, dy) > mTouchSlop) {
                    mMoving = true;
                    setPressed(false);
                    if (mListener != null) mListener.onMoveStart();
                }
                if (mMoving) {
                    // getX and getY include the translation, so this is the centre in the parent
                    // before this step's move.
                    float oldX = getX() + getWidth() / 2f, oldY = getY() + getHeight() / 2f;
                    setTranslationX(mDownTransX + dx);
                    setTranslationY(mDownTransY + dy);
                    if (mListener != null) {
                        mListener.onMove(getX() + getWidth() / 2f, getY() + getHeight() / 2f, oldX, oldY);
                    }
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onTouchUp(mMoving);
                    // A cancel, or an up that ends a drag, never produces a click.
                    if (!mMoving && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mListener.onClick();
                    }
                }
                mMoving = false;
                return true;
        }
        // Other actions, such as extra pointers, are consumed and ignored.
        return true;
    }
}
