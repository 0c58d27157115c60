/*
 * Draws a white play triangle or two white pause bars over the round button background. A white
 * arc starts at twelve o'clock and sweeps clockwise with the progress. Progress changes animate
 * over 500 ms from the value currently shown, and only the latest animator updates it. When
 * enabled, changing visibility can also start an in or out animation.
 */
package com.privotec.measuremap.custom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.Animation;

/**
 * Track mode button: a play icon while stopped, a pause icon while tracking, and a ring that
 * fills with the progress (0-100) of the current round.
 */
public class AwesomeTrackBtn extends FloatingActionButton {
    private final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mIcon = new Path();
    private final RectF mRingRect = new RectF();
    private boolean mShowPause;
    /**
     * The ring value as currently drawn, from 0 to 100. Only the progress animator changes it.
     */
    private float mProgress;
    private ValueAnimator mProgressAnimator;

    private Animation mInAnimation, mOutAnimation;
    private boolean mAnimateOnVisibilityChange;

    public AwesomeTrackBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mIconPaint.setColor(Color.WHITE);
        mIconPaint.setStyle(Paint.Style.FILL);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void showPlay() {
        // No invalidate is needed here, because the progress animation redraws on every frame.
        mShowPause = false;
        // A stopped track has no running round.
        setAnimatedProgress(0);
    }

    public void showPause() {
        mShowPause = true;
        invalidate();
    }

    /** Animates the ring to progress (0-100). */
    public void setAnimatedProgress(int progress) {
        if (mProgressAnimator != null) {
            // Cancelling stops two animators from writing the same field. The new one starts from
            // whatever value is shown, so changing the target from 40 to 80 mid-animation
            // continues smoothly from the current angle.
            mProgressAnimator.cancel();
        }
        // The target is clamped: 150 becomes 100 and -5 becomes 0.
        mProgressAnimator = ValueAnimator.ofFloat(mProgress, Math.max(0, Math.min(100, progress)));
        mProgressAnimator.setDuration(500);
        mProgressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mProgress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mProgressAnimator.start();
    }

    public void setInAnimation(Animation animation) {
        mInAnimation = animation;
    }

    public void setOutAnimation(Animation animation) {
        mOutAnimation = animation;
    }

    public void setAnimateOnVisibilityChange(boolean animate) {
        mAnimateOnVisibilityChange = animate;
    }

    @Override
    public void setVisibility(int visibility) {
        // Comparing with the current visibility keeps repeated calls with the same value from
        // restarting the animation.
        if (mAnimateOnVisibilityChange && visibility != getVisibility()) {
            // The parent keeps drawing a hidden child while its animation runs, so the out
            // animation still shows.
            Animation animation = (visibility == VISIBLE) ? mInAnimation : mOutAnimation;
            if (animation != null) {
                startAnimation(animation);
            }
        }
        super.setVisibility(visibility);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // The icon and ring are sized from half the shorter side, so they fit a button that isn't
        // square.
        float cx = w / 2f, cy = h / 2f, r = Math.min(w, h) / 2f;
        float s = r * 0.32f; // half the icon size

        // rewind clears the reused path without freeing its storage, so each draw avoids a new
        // allocation.
        mIcon.rewind();
        if (mShowPause) {
            // Each bar is 0.6 of the half-size wide. With s = 10, the bars are 6 px wide with an 8
            // px gap between them.
            float bar = s * 0.6f;
            mIcon.addRect(cx - s, cy - s, cx - s + bar, cy + s, Path.Direction.CW);
            mIcon.addRect(cx + s - bar, cy - s, cx + s, cy + s, Path.Direction.CW);
        } else {
            // The triangle points right. Its back edge is at cx - 0.7s and its tip at cx + s.
            mIcon.moveTo(cx - s * 0.7f, cy - s);
            mIcon.lineTo(cx + s, cy);
            mIcon.lineTo(cx - s * 0.7f, cy + s);
            mIcon.close();
        }
        canvas.drawPath(mIcon, mIconPaint);

        // At zero progress no ring is drawn.
        if (mProgress > 0) {
            // The inset of one and a half stroke widths keeps the stroke inside the button. A 3 dp
            // stroke at density 2 is 6 px, giving a 9 px inset.
            float inset = mRingPaint.getStrokeWidth() * 1.5f;
            mRingRect.set(cx - r + inset, cy - r + inset, cx + r - inset, cy + r - inset);
            // An angle of -90 degrees starts at the top, and each percent is 3.6 degrees, so 50
            // sweeps 180 degrees.
            canvas.drawArc(mRingRect, -90, mProgress * 3.6f, false, mRingPaint);
        }
    }
}
