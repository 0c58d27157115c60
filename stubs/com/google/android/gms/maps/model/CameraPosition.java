// Stand-in for Google Play services maps: CameraPosition (target, zoom, tilt in [0, 90], bearing in [0, 360)).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) throw new NullPointerException("null camera target");
        if (tilt < 0f || tilt > 90f) throw new IllegalArgumentException("Tilt needs to be between 0 and 90 inclusive: " + tilt);
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt + 0f;
        float b = bearing % 360f;
        this.bearing = (b < 0f ? b + 360f : b) + 0f;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CameraPosition)) return false;
        CameraPosition c = (CameraPosition) o;
        return target.equals(c.target) && Float.floatToIntBits(zoom) == Float.floatToIntBits(c.zoom)
                && Float.floatToIntBits(tilt) == Float.floatToIntBits(c.tilt)
                && Float.floatToIntBits(bearing) == Float.floatToIntBits(c.bearing);
    }

    @Override
    public int hashCode() {
        return ((target.hashCode() * 31 + Float.floatToIntBits(zoom)) * 31 + Float.floatToIntBits(tilt)) * 31
                + Float.floatToIntBits(bearing);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
