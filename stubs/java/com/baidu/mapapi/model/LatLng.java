// Stand-in for the map SDK's LatLng: a plain, immutable latitude/longitude pair in degrees.
// equals is deliberately not overridden, so two points are the same only if they are the same
// object, which is how MapActivity matches a tapped video marker to its point.
package com.baidu.mapapi.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "LatLng(" + latitude + ", " + longitude + ")";
    }
}
