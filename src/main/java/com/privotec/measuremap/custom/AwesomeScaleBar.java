/*
 * Measures the ground distance across the view's usable width at the camera target through the map
 * projection, picks a round length not above it, and scales the bar to that share of the width.
 * Nothing here listens to the camera, so the scale changes only when updateScale runs, which
 * setMap and size changes also do. onDraw draws only the bar and label that updateScale computed,
 * each over a white halo.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.utils.Constants;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.text.NumberFormat;

/**
 * Map scale: a bar of a round length (1, 2 or 5 times a power of ten) in the app's measure unit,
 * at most as long as the view is wide, measured at the camera target.
 */
public class AwesomeScaleBar extends View {
    private GoogleMap mMap;
    /**
     * Pixel length of the bar; left unchanged when no label is computed, but nothing is drawn
     * then.
     */
    private float mBarLength;
    /**
     * Null means there is no valid scale, and onDraw then draws nothing.
     */
    private String mLabel;
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AwesomeScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mLinePaint.setColor(Color.parseColor("#202020"));
        mLinePaint.setStrokeWidth(2 * density);
        mLinePaint.setStrokeCap(Paint.Cap.SQUARE);
        mHaloPaint.setColor(Color.WHITE);
        mHaloPaint.setStrokeWidth(4 * density);
        mHaloPaint.setStrokeCap(Paint.Cap.SQUARE);
        mTextPaint.setColor(Color.parseColor("#202020"));
        mTextPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        mTextHaloPaint.set(mTextPaint);
        mTextHaloPaint.setColor(Color.WHITE);
        mTextHaloPaint.setStyle(Paint.Style.STROKE);
        mTextHaloPaint.setStrokeWidth(3 * density);
    }

    public void setMap(GoogleMap map) {
        mMap = map;
        updateScale();
    }

    public void updateScale() {
        mLabel = null;
        // Leaves room for the halo stroke at both ends.
        int maxLength = getWidth() - getPaddingLeft() - getPaddingRight() - (int) mHaloPaint.getStrokeWidth();
        GoogleMap map = mMap;
        if (map != null && maxLength > 0 && map.getCameraPosition() != null) {
            Projection projection = map.getProjection();
            Point c = projection.toScreenLocation(map.getCameraPosition().target);
            LatLng a = projection.fromScreenLocation(new Point(c.x - maxLength / 2, c.y));
            // The right half is maxLength minus the left half, so an odd width is not cut short:
            // 301 px gives 150 left and 151 right.
            LatLng b = projection.fromScreenLocation(new Point(c.x + maxLength - maxLength / 2, c.y));
            float[] result = new float[1];
            // Distance in meters between the two points on the map.
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
            double maxMeters = result[0];
            if (maxMeters > 0) {
                // Metric is used whenever the application object is not App.
                boolean imperial = getContext().getApplicationContext() instanceof App
                        && ((App) getContext().getApplicationContext()).mMeasureUnit == Constants.MeasureUnits.UNIT_IMPERIAL;
                double metersPerUnit;
                String unit;
                if (imperial) {
                    // Switches to the larger unit once the full width reaches one of it, so the
                    // value is then at least 1.
                    boolean miles = maxMeters >= 1609.344;
                    metersPerUnit = miles ? 1609.344 : 0.3048;
                    unit = miles ? "mi" : "ft";
                } else {
                    boolean km = maxMeters >= 1000;
                    metersPerUnit = km ? 1000 : 1;
                    unit = km ? "km" : "m";
                }
                // For example, 3700 m metric gives 3.7 km, rounded down to 2; on a 300 px width
                // the bar is 2000 / 3700 × 300 ≈ 162 px, labelled "2 km".
                double value = roundDown(maxMeters / metersPerUnit);
                mBarLength = (float) (value * metersPerUnit / maxMeters * maxLength);
                // Formats with the default locale; fractions show when the whole width is under a
                // meter or foot, such as "0.5 m".
                NumberFormat format = NumberFormat.getInstance();
                format.setMaximumFractionDigits(3);
                mLabel = format.format(value) + " " + unit;
            }
        }
        invalidate();
    }

    /** Largest 1, 2 or 5 times a power of ten not above x. */
    static double roundDown(double x) {
        // For example, 370 gives power 100 and d 3.7, so the result is 200; the caller only passes
        // positive x.
        double power = Math.pow(10, Math.floor(Math.log10(x)));
        double d = x / power;
        return (d >= 5 ? 5 : d >= 2 ? 2 : 1) * power;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateScale();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLabel == null) {
            return;
        }
        float halo = mHaloPaint.getStrokeWidth() / 2;
        float left = getPaddingLeft() + halo, right = left + mBarLength;
        float bottom = getHeight() - getPaddingBottom() - halo;
        float tick = mTextPaint.getTextSize() * 0.6f;
        // The halo paint goes first, so the dark line lands on its wider white stroke.
        for (Paint p : new Paint[]{mHaloPaint, mLinePaint}) {
            canvas.drawLine(left, bottom, right, bottom, p);
            canvas.drawLine(left, bottom, left, bottom - tick, p);
            canvas.drawLine(right, bottom, right, bottom - tick, p);
        }
        float textY = bottom - tick / 2 - halo * 2;
        // The halo stroke is drawn before the fill at the same spot, giving the label a white
        // outline.
        canvas.drawText(mLabel, left + halo * 3, textY, mTextHaloPaint);
        canvas.drawText(mLabel, left + halo * 3, textY, mTextPaint);
    }
}
