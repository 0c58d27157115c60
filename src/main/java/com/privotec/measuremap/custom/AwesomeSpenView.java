/*
 * Paints a solid colour and, while touch handling is on, turns touch down, move, up and cancel
 * into listener calls with the view-local position and whether the pen is currently in its slot.
 * Hover events are offered first to an optional hover listener. A broadcast receiver keeps the
 * slot flag current from the broadcast's "penInsert" extra and passes each change to the
 * detachment listener. The receiver is registered only while the view is attached to a window.
 */
package com.privotec.measuremap.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.android.sdk.pen.engine.SpenHoverListener;
import com.samsung.android.sdk.pen.engine.SpenPenDetachmentListener;

/**
 * S Pen drawing layer laid over the map. While it handles touches, pen down, move and up are
 * reported with the position in this view (which covers the map). Hovering goes to the hover
 * listener. Pulling the pen out of or putting it into its slot (the "com.samsung.pen.INSERT"
 * broadcast of S Pen devices) goes to the detachment listener with true for "in the slot".
 */
public class AwesomeSpenView extends View {

    public interface OnActionListener {
        void onDown(AwesomeSpenView view, boolean attached, float screenX, float screenY);

        void onMove(AwesomeSpenView view, boolean attached, float screenX, float screenY);

        void onUp(AwesomeSpenView view, boolean attached, float screenX, float screenY);
    }

    private static final String ACTION_PEN_INSERT = "com.samsung.pen.INSERT";

    private OnActionListener mActionListener;
    private SpenHoverListener mHoverListener;
    private SpenPenDetachmentListener mDetachmentListener;
    private boolean mHandleTouch;
    /**
     * Starts as true, so until a broadcast arrives, every event reports the pen as in its slot.
     */
    private boolean mPenAttached = true;
    private int mBlankColor = Color.WHITE;

    private final BroadcastReceiver mPenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra counts as the pen being in its slot.
            mPenAttached = intent.getBooleanExtra("penInsert", true);
            if (mDetachmentListener != null) {
                mDetachmentListener.onDetached(mPenAttached);
            }
        }
    };

    public AwesomeSpenView(Context context) {
        super(context);
    }

    public AwesomeSpenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnActionListener(OnActionListener listener) {
        mActionListener = listener;
    }

    public void setHoverListener(SpenHoverListener listener) {
        mHoverListener = listener;
    }

    public void setPenDetachmentListener(SpenPenDetachmentListener listener) {
        mDetachmentListener = listener;
    }

    public void setHandleTouch(boolean handleTouch) {
        mHandleTouch = handleTouch;
    }

    public void setBlankColor(int color) {
        mBlankColor = color;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration here is paired with unregistration in onDetachedFromWindow, so each attach
        // must be matched by one detach.
        getContext().registerReceiver(mPenReceiver, new IntentFilter(ACTION_PEN_INSERT));
    }

    @Override
    protected void onDetachedFromWindow() {
        // The receiver is unregistered before the superclass detaches the view.
        getContext().unregisterReceiver(mPenReceiver);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The whole canvas is covered with the blank colour, white by default. setBlankColor
        // invalidates so the new colour is painted.
        canvas.drawColor(mBlankColor);
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Because of the short-circuit, the superclass sees the event only when no hover listener
        // is set or the listener returns false.
        return (mHoverListener != null && mHoverListener.onHover(this, event)) || super.onHoverEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mHandleTouch) {
            // Returning false while handling is off leaves the gesture unconsumed, so the parent
            // can give it to other views.
            return false;
        }
        if (mActionListener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mActionListener.onDown(this, mPenAttached, event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    mActionListener.onMove(this, mPenAttached, event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                // A cancel is reported as an up, so every down the listener sees is followed by a
                // closing call.
                case MotionEvent.ACTION_CANCEL:
                    mActionListener.onUp(this, mPenAttached, event.getX(), event.getY());
                    break;
            }
        }
        // The event is consumed even without a listener, so the rest of the gesture keeps arriving
        // here while handling is on.
        return true;
    }
}
