package com.privotec.measuremap.main;

import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.privotec.measuremap.R;
import com.privotec.measuremap.utils.Utils;

/**
 * First-run guide on the main screen. Tutorial 0 (spot) has three steps: switch the crosshair mode
 * to spot, drag the crosshair, tap it to place the spot. The activity moves the steps on; each
 * step shows its hint next to the view it is about. No tutorial: tutorial and step are -1.
 */
public class Tutorials {

    private static final int[][] HINTS = {
            {R.string.tutorial_spot_mode, R.string.tutorial_spot_drag, R.string.tutorial_spot_tap}};

    private final BaseMainActivity mActivity;
    private int mCurrentTutorial = -1;
    private int mCurrentStep = -1;
    private TextView mHint;
    private View mAnchor;

    public Tutorials(BaseMainActivity activity) {
        mActivity = activity;
    }

    public void startSpotTutorial() {
        mCurrentTutorial = 0;
        mCurrentStep = 0;
        showHint();
    }

    public boolean hasTutorial() {
        return mCurrentTutorial != -1;
    }

    public int getCurrentTutorial() {
        return mCurrentTutorial;
    }

    public int getCurrentStep() {
        return mCurrentStep;
    }

    public void next() {
        clearTutorial();
        if (++mCurrentStep < HINTS[mCurrentTutorial].length) {
            showHint();
        } else {
            cancelTutorial();
        }
    }

    /** Takes the hint of the current step away; the step itself stays. */
    public void clearTutorial() {
        if (mHint != null) {
            mActivity.rlMainAbove.getViewTreeObserver().removeOnPreDrawListener(mHintPlacer);
            mActivity.rlMainAbove.removeView(mHint);
            mHint = null;
        }
    }

    public void cancelTutorial() {
        clearTutorial();
        mCurrentTutorial = -1;
        mCurrentStep = -1;
    }

    private void showHint() {
        // step 0 is about the crosshair mode button, the others about the crosshair
        mAnchor = mCurrentStep == 0 ? mActivity.btnCrosshairMode : mActivity.rlCrosshair;
        mHint = new TextView(mActivity);
        int padding = Utils.convertDipToPixels(mActivity, 8);
        mHint.setPadding(padding, padding, padding, padding);
        mHint.setText(HINTS[mCurrentTutorial][mCurrentStep]);
        mHint.setTextColor(Color.WHITE);
        mHint.setBackgroundColor(mActivity.app.themeColor);
        mHint.setVisibility(View.INVISIBLE);
        mActivity.rlMainAbove.addView(mHint, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mActivity.rlMainAbove.getViewTreeObserver().addOnPreDrawListener(mHintPlacer);
    }

    // Places the hint under its anchor (over it where there is no room below) before each frame,
    // so it follows the anchor when the anchor slides.
    private final ViewTreeObserver.OnPreDrawListener mHintPlacer = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (mHint == null) {
                return true;
            }
            View parent = mActivity.rlMainAbove;
            int[] anchorPos = new int[2];
            int[] parentPos = new int[2];
            mAnchor.getLocationInWindow(anchorPos);
            parent.getLocationInWindow(parentPos);
            float x = anchorPos[0] - parentPos[0] + (mAnchor.getWidth() - mHint.getWidth()) / 2f;
            mHint.setX(Math.max(0, Math.min(x, parent.getWidth() - mHint.getWidth())));
            float y = anchorPos[1] - parentPos[1] + mAnchor.getHeight();
            if (y + mHint.getHeight() > parent.getHeight()) {
                y = anchorPos[1] - parentPos[1] - mHint.getHeight();
            }
            mHint.setY(y);
            mHint.setVisibility(View.VISIBLE);
            return true;
        }
    };
}
