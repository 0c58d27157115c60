// Stand-in for Google Play services maps: LatLngBounds (a box that may cross the 180th meridian).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude)
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean contains(LatLng point) {
        return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
                && containsLongitude(southwest.longitude, northeast.longitude, point.longitude);
    }

    public LatLng getCenter() {
        double west = southwest.longitude, east = northeast.longitude;
        if (east < west) east += 360.0;
        return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (west + east) / 2.0);
    }

    static boolean containsLongitude(double west, double east, double lng) {
        return west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
    }

    static double westwardDistance(double west, double lng) {
        return ((west - lng) % 360.0 + 360.0) % 360.0;
    }

    static double eastwardDistance(double east, double lng) {
        return ((lng - east) % 360.0 + 360.0) % 360.0;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof LatLngBounds)) return false;
        LatLngBounds other = (LatLngBounds) o;
        return southwest.equals(other.southwest) && northeast.equals(other.northeast);
    }

    @Override
    public int hashCode() {
        return 31 * southwest.hashCode() + northeast.hashCode();
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static final class Builder {
        private double south = Double.POSITIVE_INFINITY, north = Double.NEGATIVE_INFINITY;
        private double west = Double.NaN, east = Double.NaN;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            double lng = point.longitude;
            if (Double.isNaN(west)) {
                west = lng;
                east = lng;
            } else if (!containsLongitude(west, east, lng)) {
                if (westwardDistance(west, lng) < eastwardDistance(east, lng)) west = lng;
                else east = lng;
            }
            return this;
        }

        public LatLngBounds build() {
            if (Double.isNaN(west)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
