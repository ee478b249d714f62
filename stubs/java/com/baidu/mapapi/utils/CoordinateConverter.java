// Stand-in for the map SDK's coordinate converter. It does NO datum conversion: convert()
// returns the very LatLng object given to coord(...), unchanged. Callers that compare converted
// points by reference (MapActivity does, for video markers) therefore see the same object.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType {
        GPS
    }

    private LatLng coord;

    /**
     * The source type is ignored, since nothing is converted.
     */
    public CoordinateConverter from(CoordType from) {
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    /**
     * Returns the point last given to coord, unchanged (null if none was given).
     */
    public LatLng convert() {
        return coord;
    }
}
