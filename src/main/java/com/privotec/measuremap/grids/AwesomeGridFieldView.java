/*
 * Draws, inside the padding, a translucent rectangle in the primary colour, white lines every 20
 * dp from the top-left corner, and a 2 dp outline on top. Nothing is drawn when the padding leaves
 * no width or height.
 */
package com.privotec.measuremap.grids;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.privotec.measuremap.R;

/**
 * A field divided into a grid of square cells, drawn over the map: a translucent area in the
 * theme colour, its outline, and the cell lines every 20 dp.
 */
public class AwesomeGridFieldView extends View {
    private final Paint mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Cell edge in pixels, 20 dp times the density: 60 px at density 3.
     */
    private final float mCellSize;

    public AwesomeGridFieldView(Context context) {
        this(context, null);
    }

    public AwesomeGridFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        mCellSize = 20 * density;
        mAreaPaint.setColor(color);
        // The alpha is set after the colour because setColor also replaces the alpha; 60 of 255
        // keeps the map visible underneath.
        mAreaPaint.setAlpha(60);
        mBorderPaint.setColor(color);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2 * density);
        mGridPaint.setColor(Color.WHITE);
        mGridPaint.setAlpha(160);
        mGridPaint.setStrokeWidth(density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        canvas.drawRect(left, top, right, bottom, mAreaPaint);
        // Lines start one cell in from the edge and stop before the far edge, so the last cell may
        // be narrower: 130 px of width with 60 px cells gives lines at 60 and 120.
        for (float x = left + mCellSize; x < right; x += mCellSize) {
            canvas.drawLine(x, top, x, bottom, mGridPaint);
        }
        for (float y = top + mCellSize; y < bottom; y += mCellSize) {
            canvas.drawLine(left, y, right, y, mGridPaint);
        }
        // A stroke is centred on its edge, so insetting by half its width keeps the whole outline
        // inside the area; it is drawn last so it covers the line ends.
        float half = mBorderPaint.getStrokeWidth() / 2;
        canvas.drawRect(left + half, top + half, right - half, bottom - half, mBorderPaint);
    }
}
