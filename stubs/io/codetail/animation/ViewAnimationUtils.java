// Stand-in for the CircularReveal library: hands on to android.view.ViewAnimationUtils.
package io.codetail.animation;

import android.view.View;

public class ViewAnimationUtils {
    public static SupportAnimator createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new SupportAnimator(android.view.ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius));
    }
}
