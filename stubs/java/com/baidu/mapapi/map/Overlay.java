// Stand-in for the map SDK's overlay: the common type of what BaiduMap keeps for each
// addOverlay call (a Marker or a Polyline). Nothing is drawn.
package com.baidu.mapapi.map;

public abstract class Overlay {
    Overlay() {
    }
}
