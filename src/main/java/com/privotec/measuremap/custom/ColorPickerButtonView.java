/*
 * Draws the colours currently set for new polygons as a filled circle with a stroked outline,
 * centred inside the padding. update() reads both colours from the app's private preferences,
 * falling back to the polygon defaults, and repaints.
 */
package com.privotec.measuremap.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.privotec.measuremap.main.App;
import com.privotec.measuremap.model.AwesomePolygon;

/**
 * Button showing the colours new polygons get: a disc in the area colour ringed in the line
 * colour. update() reads them again after they change.
 */
public class ColorPickerButtonView extends View {
    private final Paint mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        setClickable(true);
        update();
    }

    public void update() {
        // When the application context is not App, both paints keep the colours they already have.
        if (getContext().getApplicationContext() instanceof App) {
            App app = (App) getContext().getApplicationContext();
            mAreaPaint.setColor(app.privatePrefs.getInt("area-color", AwesomePolygon.getDefaultFillColor(app)));
            mLinePaint.setColor(app.privatePrefs.getInt("line-color", AwesomePolygon.getDefaultStrokeColor()));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Subtracting the stroke width keeps the outer half of the stroke inside the view. A 48 px
        // area with a 6 px stroke gives a radius of 21, so the outer edge reaches 24.
        float r = (Math.min(w, h) - mLinePaint.getStrokeWidth()) / 2;
        // Nothing is drawn when the padding leaves no room for a circle.
        if (r <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2;
        // The fill is drawn first so the outline lies on top of it.
        canvas.drawCircle(cx, cy, r, mAreaPaint);
        canvas.drawCircle(cx, cy, r, mLinePaint);
    }
}
