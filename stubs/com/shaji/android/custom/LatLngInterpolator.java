// Stand-in for the maker's position interpolator (com.shaji): a position between two others at a fraction of the way.
package com.shaji.android.custom;

import com.google.android.gms.maps.model.LatLng;

public interface LatLngInterpolator {
    LatLng interpolate(float fraction, LatLng a, LatLng b);

    /** Straight in latitude and longitude, the short way round the 180th meridian. */
    class Linear implements LatLngInterpolator {
        @Override
        public LatLng interpolate(float fraction, LatLng a, LatLng b) {
            double lngDelta = b.longitude - a.longitude;
            if (Math.abs(lngDelta) > 180) lngDelta -= Math.signum(lngDelta) * 360;
            return new LatLng(a.latitude + (b.latitude - a.latitude) * fraction, a.longitude + lngDelta * fraction);
        }
    }
}
