/*
 * Draws a ring whose sweep follows a float value between 0 and the max, with centred texts derived
 * from the same value. Setters change the state and redraw. setProgress and setCurrentValue both
 * cancel any running animation first, so only one source writes the value at a time. A new
 * duration applies to the next animation only.
 */
package com.privotec.measuremap.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.privotec.measuremap.R;

/**
 * Ring progress. The arc shows value / max value; setProgress animates to the new value over the
 * duration, setCurrentValue jumps there. In the middle: the primary text (by default the value as
 * a percentage) and below it, unless hidden, the secondary text "value/max".
 */
public class AwesomeRadialProgress extends View {
    /**
     * A max of 0 or less makes the drawn fraction 0.
     */
    private int mMaxValue = 100;
    /**
     * A float, so animation frames can hold in-between values.
     */
    private float mValue;
    private int mDuration = 1000;
    private boolean mShowValueAsPrimaryText = true;
    private boolean mSecondaryTextShown = true;
    private String mPrimaryText = "";
    /**
     * The last animator started, kept so it can be cancelled.
     */
    private ValueAnimator mAnimator;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPrimaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSecondaryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();

    public AwesomeRadialProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        int color = ContextCompat.getColor(context, R.color.colorPrimary);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(Color.argb(40, 0, 0, 0));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(color);
        mPrimaryPaint.setTextAlign(Paint.Align.CENTER);
        mPrimaryPaint.setColor(color);
        mSecondaryPaint.setTextAlign(Paint.Align.CENTER);
        mSecondaryPaint.setColor(Color.GRAY);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public void setShowValueAsPrimaryText(boolean show) {
        mShowValueAsPrimaryText = show;
        invalidate();
    }

    public void setSecondaryTextShown(boolean shown) {
        mSecondaryTextShown = shown;
        invalidate();
    }

    public void setPrimaryText(String text) {
        mPrimaryText = text;
        invalidate();
    }

    public void setCurrentValue(int value) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mValue = value;
        invalidate();
    }

    public void setProgress(int progress) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starts from the value now shown, so an interrupted animation carries on from where it
        // was; for example, at 40 on the way to 80, setProgress(20) animates from 40 to 20.
        mAnimator = ValueAnimator.ofFloat(mValue, progress);
        mAnimator.setDuration(mDuration);
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame stores the value and redraws; onDraw works out the fraction again.
                mValue = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The ring fits the smaller padded side.
        float size = Math.min(w, h);
        if (size <= 0) {
            return;
        }
        // The stroke is 8% of the size, and the radius shrinks by half a stroke so the ring stays
        // inside: size 200 gives stroke 16 and r 92.
        float stroke = size * 0.08f;
        float cx = getPaddingLeft() + w / 2, cy = getPaddingTop() + h / 2, r = (size - stroke) / 2;
        mTrackPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeWidth(stroke);
        mRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(mRect, mTrackPaint);
        // Clamped to 0..1, so a value above max draws a full ring and a negative one draws none;
        // for example, 150 of 100 fills the ring but still reads "150/100" below.
        float fraction = mMaxValue > 0 ? Math.max(0, Math.min(1, mValue / mMaxValue)) : 0;
        if (fraction > 0) {
            // Starts at the top (-90°) and sweeps clockwise.
            canvas.drawArc(mRect, -90, 360 * fraction, false, mArcPaint);
        }

        // Uses the clamped fraction, so 37.6 of 100 shows "38%".
        String primary = mShowValueAsPrimaryText ? Math.round(fraction * 100) + "%" : mPrimaryText;
        mPrimaryPaint.setTextSize(r * 0.45f);
        mSecondaryPaint.setTextSize(r * 0.22f);
        // With the secondary line shown, the primary baseline sits on the centre; alone, it moves
        // down a third of its text size to look centred.
        float primaryY = mSecondaryTextShown ? cy : cy + mPrimaryPaint.getTextSize() / 3;
        canvas.drawText(primary, cx, primaryY, mPrimaryPaint);
        if (mSecondaryTextShown) {
            canvas.drawText(Math.round(mValue) + "/" + mMaxValue, cx, cy + mSecondaryPaint.getTextSize() * 1.6f, mSecondaryPaint);
        }
    }
}
