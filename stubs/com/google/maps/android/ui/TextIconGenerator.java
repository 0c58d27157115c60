// Replacement for the maps utility library's icon generator (modified copy used by the code): draws a text, one line
// per '\n', on a rounded plate coloured by style into a bitmap for label markers.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;

public class TextIconGenerator {
    private static final int STYLE_DEFAULT = 1;

    /** Plate and text colour per style (index): 1 default, 2 white, 3 red, 4 blue, 5 green, 6 purple, 7 orange, 8 dark. */
    private static final int[] PLATE_COLORS = {0xffffffff, 0xffffffff, 0xffffffff, 0xffcc0000, 0xff0099cc,
            0xff669900, 0xff9933cc, 0xffff8800, 0xff333333};
    private static final int[] TEXT_COLORS = {0xff222222, 0xff222222, 0xff222222, Color.WHITE, Color.WHITE,
            Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE};

    private final DisplayMetrics mMetrics;
    private int mStyle = STYLE_DEFAULT;
    private int mAlpha = 255;
    private int mTextSize = 14;
    private int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
    private String mText;

    public TextIconGenerator(Context context) {
        mMetrics = context.getResources().getDisplayMetrics();
        int padding = Math.round(4 * mMetrics.density);
        setContentPadding(padding, padding, padding, padding);
    }

    public void setStyle(int style) {
        mStyle = style >= 0 && style < PLATE_COLORS.length ? style : STYLE_DEFAULT;
    }

    /** Opacity of the plate, 0 (clear) to 255 (opaque); the text stays opaque. */
    public void setAlpha(int alpha) {
        mAlpha = Math.max(0, Math.min(255, alpha));
    }

    /** Text size in sp. */
    public void setTextSize(int size) {
        mTextSize = size;
    }

    public int getTextSize() {
        return mTextSize;
    }

    /** Space in pixels between the plate's edges and the text. */
    public void setContentPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    /** The text of the last icon made. */
    public String getText() {
        return mText;
    }

    public Bitmap makeIcon(String text) {
        mText = text;
        String[] lines = (text == null ? "" : text).split("\n", -1);
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(mTextSize * mMetrics.scaledDensity);
        textPaint.setColor(TEXT_COLORS[mStyle]);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float lineHeight = Math.max(fm.descent - fm.ascent, textPaint.getTextSize());
        float textWidth = 0;
        for (String line : lines) {
            textWidth = Math.max(textWidth, textPaint.measureText(line));
        }
        int width = Math.max(1, (int) Math.ceil(textWidth) + mPaddingLeft + mPaddingRight);
        int height = Math.max(1, (int) Math.ceil(lineHeight * lines.length) + mPaddingTop + mPaddingBottom);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        platePaint.setColor(PLATE_COLORS[mStyle]);
        platePaint.setAlpha(mAlpha);
        float radius = 4 * mMetrics.density;
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, platePaint);
        float ascent = fm.descent - fm.ascent == 0 ? -lineHeight : fm.ascent;
        float baseline = mPaddingTop - ascent;
        for (String line : lines) {
            canvas.drawText(line, mPaddingLeft, baseline, textPaint);
            baseline += lineHeight;
        }
        return bitmap;
    }
}
