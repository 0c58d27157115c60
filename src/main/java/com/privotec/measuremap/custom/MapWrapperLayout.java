/*
 * Wraps the map view and inspects every touch after it is dispatched. When a marker's info window
 * is shown, each event is first shifted into the window view's coordinates and offered to that
 * view; the map receives it only if the window does not handle it. init() must supply the map and
 * the window's offset before forwarding can happen. With a listener set and gestures enabled, each
 * touch sequence is then classified as a scroll, pinch zoom, rotation or tap.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map. It watches the touches going to the map to report scrolls, pinch zooms,
 * rotations and taps, and hands touches on a shown info window to that window's view, which the
 * map itself only draws as an image.
 */
public class MapWrapperLayout extends RelativeLayout {

    public interface OnMapInteractionListener {
        void onMapScrolling(float touchX, float touchY);

        void onMapZoom(float zoom);

        void onZoomFinished();

        void onMapRotating();

        void onMapClick();
    }

    private GoogleMap mMap;
    /** Distance from the marker's position to the bottom of its info window (marker height + gap). */
    private int mBottomOffsetPixels;
    private Marker mMarker;
    private View mInfoWindow;

    private OnMapInteractionListener mListener;
    private boolean mTouchGestureEnabled = true;
    private final int mTouchSlop;
    /**
     * Values taken when the first finger goes down (position) and when the second finger goes down
     * (span and angle).
     */
    private float mDownX, mDownY, mStartSpan, mStartAngle;
    /**
     * All four flags are reset on each first-finger down.
     */
    private boolean mMoved, mMultiTouch, mZooming, mRotating;

    public MapWrapperLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void init(GoogleMap map, int bottomOffsetPixels) {
        mMap = map;
        mBottomOffsetPixels = bottomOffsetPixels;
    }

    /** Called by the info window adapter with the marker whose window is shown and the window's view. */
    public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
        mMarker = marker;
        mInfoWindow = infoWindow;
    }

    public void setOnMapInteractionListener(OnMapInteractionListener listener) {
        mListener = listener;
    }

    public void setTouchGestureEnabled(boolean enabled) {
        mTouchGestureEnabled = enabled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;
        if (mMap != null && mMarker != null && mInfoWindow != null && mMarker.isInfoWindowShown()) {
            // The window sits centred above the marker, its bottom mBottomOffsetPixels above it.
            Point point = mMap.getProjection().toScreenLocation(mMarker.getPosition());
            // The event is copied because offsetLocation changes it in place, and the map still
            // needs the original. The copy is recycled afterwards.
            MotionEvent copy = MotionEvent.obtain(ev);
            // With the marker at (300, 500), a 200×100 window and a 40 px offset, a touch at (250,
            // 380) becomes (250 - 300 + 100, 380 - 500 + 100 + 40) = (50, 20) in the window.
            copy.offsetLocation(-point.x + mInfoWindow.getWidth() / 2f,
                    -point.y + mInfoWindow.getHeight() + mBottomOffsetPixels);
            handled = mInfoWindow.dispatchTouchEvent(copy);
            copy.recycle();
        }
        // Because of the short-circuit, the map does not get an event the window has handled.
        handled = handled || super.dispatchTouchEvent(ev);
        if (mTouchGestureEnabled && mListener != null) {
            // Gestures are watched whoever handled the event.
            watchGesture(ev);
        }
        return handled;
    }

    private void watchGesture(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mMoved = mMultiTouch = mZooming = mRotating = false;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                mMultiTouch = true;
                // The baseline is taken only when exactly two fingers are down, so a third finger
                // does not reset it.
                if (ev.getPointerCount() == 2) {
                    mStartSpan = span(ev);
                    mStartAngle = angle(ev);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() >= 2) {
                    // Once zooming has begun, every later move reports the camera zoom. With a
                    // slop of 24 px, a span change from 300 to 330 starts it.
                    if (mZooming || Math.abs(span(ev) - mStartSpan) > mTouchSlop) {
                        mZooming = true;
                        // Without a map, zero is reported.
                        mListener.onMapZoom(mMap != null ? mMap.getCameraPosition().zoom : 0);
                    }
                    float turn = Math.abs(angle(ev) - mStartAngle);
                    // The turn is wrapped to the shorter way round. Starting at 170 and moving to
                    // -175 gives a difference of 345, then min(345, 15) = 15, which is more than
                    // 10, so rotation starts.
                    if (mRotating || Math.min(turn, 360 - turn) > 10) {
                        mRotating = true;
                        mListener.onMapRotating();
                    }
                } else if (!mMultiTouch && (mMoved || Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop)) {
                    // A single-finger scroll counts only if no second finger has touched during
                    // the sequence. Once started, every later move reports the position.
                    mMoved = true;
                    mListener.onMapScrolling(ev.getX(), ev.getY());
                }
                break;

            case MotionEvent.ACTION_UP:
                // The end of a zoom takes priority. Rotations and scrolls report nothing at up,
                // and a click needs neither movement nor a second finger.
                if (mZooming) {
                    mListener.onZoomFinished();
                } else if (!mMoved && !mMultiTouch) {
                    mListener.onMapClick();
                }
                break;
        }
    }

    private static float span(MotionEvent ev) {
        // Distance between the first two pointers.
        return (float) Math.hypot(ev.getX(0) - ev.getX(1), ev.getY(0) - ev.getY(1));
    }

    private static float angle(MotionEvent ev) {
        // Direction of the line from pointer 0 to pointer 1, in degrees between -180 and 180.
        return (float) Math.toDegrees(Math.atan2(ev.getY(1) - ev.getY(0), ev.getX(1) - ev.getX(0)));
    }
}
