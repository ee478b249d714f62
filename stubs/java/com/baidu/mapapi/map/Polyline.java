// Stand-in for the map SDK's polyline overlay: nothing is drawn; it keeps the points, width,
// colour and visibility it was added with, for inspection.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Polyline extends Overlay {
    private final List<LatLng> points;
    private final int width;
    private final int color;
    private final boolean visible;

    Polyline(List<LatLng> points, int width, int color, boolean visible) {
        this.points = Collections.unmodifiableList(new ArrayList<LatLng>(points));
        this.width = width;
        this.color = color;
        this.visible = visible;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public boolean isVisible() {
        return visible;
    }
}
