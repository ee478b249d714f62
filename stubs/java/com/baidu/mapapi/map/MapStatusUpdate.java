// Stand-in for the map SDK's camera update: carries the MapStatus that BaiduMap.setMapStatus
// makes current.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
