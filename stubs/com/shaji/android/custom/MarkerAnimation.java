// Stand-in for the maker's marker animation (com.shaji): moves a marker to a position over a time (main thread).
package com.shaji.android.custom;

import android.animation.ValueAnimator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerAnimation {
    public static void animateMarker(final Marker marker, final LatLng finalPosition, final LatLngInterpolator interpolator, int durationMs) {
        final LatLng startPosition = marker.getPosition();
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(durationMs);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                marker.setPosition(interpolator.interpolate(animation.getAnimatedFraction(), startPosition, finalPosition));
            }
        });
        animator.start();
    }
}
