/*
 * Draws vector icons for crosshair operations, rebuilding one reused path on every draw from the
 * operation last set. Shapes are written in a fixed six-unit space and mapped onto the bounds by
 * translating and scaling the canvas, so stroke width and geometry grow together. The intrinsic
 * size comes from the unit given at construction, while drawing uses the actual bounds.
 */
package com.privotec.measuremap.crosshair;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.privotec.measuremap.utils.Constants;

/**
 * Icon of the current crosshair operation: add 0 (plus), insert 3 (a point added on an edge),
 * move 4 (four arrows), delete 5 (cross), rectangle 6, circle 7, info 8 ("i"), pen 10 (a free
 * stroke); any other operation shows the crosshair. The icon is six units square and its strokes
 * are half a unit wide; the unit is given in pixels.
 */
public class CrosshairOperationDrawable extends Drawable {
    /**
     * Pixel size of one unit; used only for the intrinsic size.
     */
    private final int mUnit;
    /**
     * Operation whose icon draw builds; setOperation changes it and requests a redraw.
     */
    private int mOperation;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public CrosshairOperationDrawable(int unitPx) {
        mUnit = unitPx;
        mPaint.setColor(Color.parseColor("#202020"));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOperation(int operation) {
        mOperation = operation;
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return 6 * mUnit;
    }

    @Override
    public int getIntrinsicHeight() {
        return 6 * mUnit;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The unit comes from the shorter side of the bounds; for example, bounds of 120×90 give u
        // = 15, and the icon is 90 px square, centred horizontally.
        float u = Math.min(b.width(), b.height()) / 6f;
        // Empty bounds give a unit of zero, which would scale everything to nothing, so drawing
        // stops here.
        if (u <= 0) {
            return;
        }
        canvas.save();
        // Work in units: (0,0)-(6,6), centred in the bounds.
        canvas.translate(b.exactCenterX() - 3 * u, b.exactCenterY() - 3 * u);
        canvas.scale(u, u);
        // In unit space, so the stroke is half a unit at any size: 7.5 px when u = 15.
        mPaint.setStrokeWidth(0.5f);
        // rewind clears the previous icon's contours but keeps the path's storage for reuse.
        mPath.rewind();
        switch (mOperation) {
            case Constants.CrosshairOp.OP_ADD:
                line(3, 1, 3, 5);
                line(1, 3, 5, 3);
                break;
            case Constants.CrosshairOp.OP_INSERT:
                mPath.moveTo(0.7f, 5);
                mPath.lineTo(3, 2.2f);
                mPath.lineTo(5.3f, 5);
                // The small circle at the apex marks the inserted point on the edge.
                mPath.addCircle(3, 2.2f, 0.9f, Path.Direction.CW);
                break;
            case Constants.CrosshairOp.OP_MOVE:
                line(3, 0.7f, 3, 5.3f);
                line(0.7f, 3, 5.3f, 3);
                arrow(3, 0.7f, 0, -1);
                arrow(3, 5.3f, 0, 1);
                arrow(0.7f, 3, -1, 0);
                arrow(5.3f, 3, 1, 0);
                break;
            case Constants.CrosshairOp.OP_DELETE:
                line(1.5f, 1.5f, 4.5f, 4.5f);
                line(4.5f, 1.5f, 1.5f, 4.5f);
                break;
            case Constants.CrosshairOp.OP_SHAPE_RECTANGLE:
                mPath.addRect(1, 1.6f, 5, 4.4f, Path.Direction.CW);
                break;
            case Constants.CrosshairOp.OP_SHAPE_CIRCLE:
                mPath.addCircle(3, 3, 2.2f, Path.Direction.CW);
                // The tiny inner circle marks the centre.
                mPath.addCircle(3, 3, 0.25f, Path.Direction.CW);
                break;
            case Constants.CrosshairOp.OP_INFO:
                mPath.addCircle(3, 1.3f, 0.2f, Path.Direction.CW);
                line(3, 2.6f, 3, 5);
                break;
            case Constants.CrosshairOp.OP_PEN:
                mPath.moveTo(0.8f, 4.6f);
                mPath.cubicTo(2, 0.6f, 3.2f, 5.6f, 5.2f, 1.4f);
                break;
            default: // crosshair
                mPath.addCircle(3, 3, 1.7f, Path.Direction.CW);
                line(3, 0.5f, 3, 1.8f);
                line(3, 4.2f, 3, 5.5f);
                line(0.5f, 3, 1.8f, 3);
                line(4.2f, 3, 5.5f, 3);
                break;
        }
        canvas.drawPath(mPath, mPaint);
        canvas.restore();
    }

    private void line(float x1, float y1, float x2, float y2) {
        mPath.moveTo(x1, y1);
        mPath.lineTo(x2, y2);
    }

    /** Arrow head at (x, y) pointing along (dx, dy). */
    private void arrow(float x, float y, float dx, float dy) {
        // Each arm is 0.7 units along both axes; for example, the tip at (3, 0.7) pointing up (0,
        // -1) gets arms from (2.3, 1.4) and (3.7, 1.4).
        float s = 0.7f;
        mPath.moveTo(x - dx * s + dy * s, y - dy * s + dx * s);
        mPath.lineTo(x, y);
        mPath.lineTo(x - dx * s - dy * s, y - dy * s - dx * s);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the anti-aliased strokes leave most of the bounds clear.
        return PixelFormat.TRANSLUCENT;
    }
}
