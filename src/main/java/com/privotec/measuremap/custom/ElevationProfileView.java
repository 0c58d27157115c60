/*
 * Draws each point's altitude as a line with a translucent fill down to the bottom. Points are
 * spread evenly across the padded width and scaled so the highest altitude is at the top and the
 * lowest at the bottom. On touch down and move, the finger's x is mapped to the nearest sample
 * index. Each change of selection is stored, drawn as a vertical marker with a circle, and
 * reported to the listener. setValues replaces the list and clears the selection.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.privotec.measuremap.R;
import com.privotec.measuremap.model.RawPoint;

import java.util.List;

/**
 * Elevation profile: the altitudes of the samples along a path, evenly spaced from left to right,
 * scaled between their lowest and highest value. Touching or dragging selects the nearest sample,
 * which is marked and reported to the listener.
 */
public class ElevationProfileView extends View {

    public interface OnElevationSelectionChanged {
        void onElevationSelectionChanged(ElevationProfileView elevationProfileView, RawPoint elevationPoint, int index);
    }

    private List<RawPoint> mValues;
    /**
     * -1 means no sample is selected.
     */
    private int mSelected = -1;
    private OnElevationSelectionChanged mListener;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mLine = new Path();
    private final Path mFill = new Path();

    public ElevationProfileView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(2 * density);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mFillPaint.setStyle(Paint.Style.FILL);
        mSelectionPaint.setColor(Color.DKGRAY);
        mSelectionPaint.setStrokeWidth(density);
        setLineColor(ContextCompat.getColor(context, R.color.colorPrimary));
    }

    public void setLineColor(int color) {
        mLinePaint.setColor(color);
        mFillPaint.setColor(color);
        // An alpha of 60 out of 255 makes the fill about 24 % opaque, applied after the colour so
        // it keeps the line's hue.
        mFillPaint.setAlpha(60);
        invalidate();
    }

    public void setOnElevationSelectionChanged(OnElevationSelectionChanged listener) {
        mListener = listener;
    }

    /** Null clears the profile. */
    public void setValues(List<RawPoint> values) {
        mValues = values;
        mSelected = -1;
        invalidate();
    }

    private float left() {
        // The plot is inset by the stroke width, so the line is not clipped at the padding edge.
        return getPaddingLeft() + mLinePaint.getStrokeWidth();
    }

    private float plotWidth() {
        return getWidth() - getPaddingRight() - mLinePaint.getStrokeWidth() - left();
    }

    private float xOf(int index) {
        int n = mValues.size();
        // With 5 samples and a plot 400 px wide, index 2 sits 200 px from the left. A single
        // sample is drawn in the middle.
        return n > 1 ? left() + plotWidth() * index / (n - 1) : left() + plotWidth() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mValues == null || mValues.isEmpty()) {
            return;
        }
        // The maximum starts at -Double.MAX_VALUE, because Double.MIN_VALUE is the smallest
        // positive value and would be wrong for negative altitudes.
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (RawPoint p : mValues) {
            min = Math.min(min, p.altitude);
            max = Math.max(max, p.altitude);
        }
        float top = getPaddingTop() + mLinePaint.getStrokeWidth();
        float bottom = getHeight() - getPaddingBottom();
        // The stroke width is subtracted again, so the lowest point stays one stroke above the
        // bottom.
        float height = bottom - top - mLinePaint.getStrokeWidth();
        double range = max - min;

        mLine.rewind();
        // With altitudes from 100 to 200, top 10 and height 100, an altitude of 150 maps to y = 10
        // + 100 * 50 / 100 = 60.
        for (int i = 0; i < mValues.size(); i++) {
            // A flat profile is drawn at mid height.
            float y = (float) (range > 0 ? top + height * (max - mValues.get(i).altitude) / range : top + height / 2);
            if (i == 0) {
                mLine.moveTo(xOf(i), y);
            } else {
                mLine.lineTo(xOf(i), y);
            }
        }
        // The fill copies the line and closes it down to the bottom under the last and first
        // samples.
        mFill.set(mLine);
        mFill.lineTo(xOf(mValues.size() - 1), bottom);
        mFill.lineTo(xOf(0), bottom);
        mFill.close();
        canvas.drawPath(mFill, mFillPaint);
        canvas.drawPath(mLine, mLinePaint);

        // The bounds check covers a selection left over from a shorter list.
        if (mSelected >= 0 && mSelected < mValues.size()) {
            float x = xOf(mSelected);
            float y = (float) (range > 0 ? top + height * (max - mValues.get(mSelected).altitude) / range : top + height / 2);
            canvas.drawLine(x, top, x, bottom, mSelectionPaint);
            canvas.drawCircle(x, y, mLinePaint.getStrokeWidth() * 2.5f, mLinePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mValues == null || mValues.isEmpty()) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // Stops ancestors such as scroll containers from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            int n = mValues.size();
            float width = plotWidth();
            // With 11 samples and a plot 500 px wide, a touch 230 px past the left edge gives 230
            // / 500 * 10 = 4.6, which rounds to index 5. Touches outside the plot are clamped to
            // the first or last sample.
            int index = (n > 1 && width > 0) ? Math.round((event.getX() - left()) / width * (n - 1)) : 0;
            index = Math.max(0, Math.min(n - 1, index));
            // The listener is called only when the selected index actually changes.
            if (index != mSelected) {
                mSelected = index;
                invalidate();
                if (mListener != null) {
                    mListener.onElevationSelectionChanged(this, mValues.get(index), index);
                }
            }
        } else if (action == MotionEvent.ACTION_UP) {
            // An up runs performClick, so the standard click handling and accessibility click
            // events still happen.
            performClick();
        }
        // Every event is consumed while there are values, so the view receives the whole gesture.
        return true;
    }
}
