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
        final View anchor = mCurrentStep == 0 ? mActivity.btnCrosshairMode : mActivity.rlCrosshair;
        final RelativeLayout parent = mActivity.rlMainAbove;
        final TextView hint = new TextView(mActivity);
        int padding = Utils.convertDipToPixels(mActivity, 8);
        hint.setPadding(padding, padding, padding, padding);
        hint.setText(HINTS[mCurrentTutorial][mCurrentStep]);
        hint.setTextColor(Color.WHITE);
        hint.setBackgroundColor(mActivity.app.themeColor);
        hint.setVisibility(View.INVISIBLE);
        parent.addView(hint, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mHint = hint;
        hint.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                hint.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] anchorPos = new int[2];
                int[] parentPos = new int[2];
                anchor.getLocationInWindow(anchorPos);
                parent.getLocationInWindow(parentPos);
                float x = anchorPos[0] - parentPos[0] + (anchor.getWidth() - hint.getWidth()) / 2f;
                hint.setX(Math.max(0, Math.min(x, parent.getWidth() - hint.getWidth())));
                // under the anchor, or over it where there is no room below
                float y = anchorPos[1] - parentPos[1] + anchor.getHeight();
                if (y + hint.getHeight() > parent.getHeight()) {
                    y = anchorPos[1] - parentPos[1] - hint.getHeight();
                }
                hint.setY(y);
                hint.setVisibility(View.VISIBLE);
            }
        });
    }
}
