// Stand-in for the map SDK's marker icon handle. Nothing is decoded; it only keeps the drawable
// resource id it was made from, so a test can see which icon a marker was given.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
