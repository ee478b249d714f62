// Stand-in for the map SDK's overlay description: the options a caller fills in and hands to
// BaiduMap.addOverlay, which turns them into the overlay kept on the map.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    OverlayOptions() {
    }

    abstract Overlay createOverlay();
}
