/*
 * An ImageButton with a circular background in the primary colour, drawn darker while pressed.
 * Without an interaction listener, or while disabled, touches get the normal ImageButton handling.
 * With a listener, the button sets its pressed state itself. It reports touch down before, and
 * touch up after, passing each event to a GestureDetector. The detector turns taps, long presses
 * and, only when scrolling is allowed, scrolls into listener calls.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.privotec.measuremap.R;

/**
 * Round action button in the theme colour. With an InteractionListener set, its touches go to the
 * listener as touch down/up, click, long press and (when scrolling is allowed) drags.
 */
public class FloatingActionButton extends ImageButton {

    public interface InteractionListener {
        void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        void onLongPress();

        void onClick();

        void onTouchUp();

        void onTouchDown();
    }

    private InteractionListener mInteractionListener;
    private boolean mCanScroll;
    private GestureDetector mGestureDetector;

    public FloatingActionButton(Context context) {
        super(context);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The pressed colour lowers the HSV value by 20 % and keeps the alpha. For example, a
        // value of 0.9 becomes 0.72.
        hsv[2] *= 0.8f;
        StateListDrawable background = new StateListDrawable();
        // The pressed entry comes first, because the empty state set added next matches every
        // state.
        background.addState(new int[]{android.R.attr.state_pressed}, oval(Color.HSVToColor(Color.alpha(color), hsv)));
        background.addState(new int[0], oval(color));
        setBackground(background);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The listener calls below are not null-checked. They are reached only through
                // onTouchEvent, which returns early when there is no listener.
                mInteractionListener.onClick();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (mCanScroll) {
                    mInteractionListener.onScroll(e1, e2, distanceX, distanceY);
                }
                // When scrolling is not allowed, the scroll is reported as unhandled and nothing
                // is passed on.
                return mCanScroll;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mInteractionListener.onLongPress();
            }
        });
    }

    private static ShapeDrawable oval(int color) {
        ShapeDrawable d = new ShapeDrawable(new OvalShape());
        d.getPaint().setColor(color);
        return d;
    }

    public void setInteractionListener(InteractionListener listener) {
        mInteractionListener = listener;
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mInteractionListener == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            setPressed(true);
            mInteractionListener.onTouchDown();
        }
        // Down is reported before the detector sees the event, and up after it, so a tap's onClick
        // comes before onTouchUp.
        mGestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            setPressed(false);
            mInteractionListener.onTouchUp();
        }
        // The superclass is not called in this mode, so clicks arrive only through the listener,
        // not through an OnClickListener.
        return true;
    }
}
