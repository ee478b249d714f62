// Stand-in for the map SDK's map controller (a renderer that can't be had here): draws nothing,
// but keeps what the app puts on the map so that it can be seen and checked: the overlays added
// (markers and polylines), the current map status, the info window shown and the marker-click
// listener. clickMarker lets a test "tap" a marker. The app fills the map from a timer thread as
// well as the main thread, so the methods are synchronized and getOverlays returns a copy.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapStatus mapStatus;
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public synchronized Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlays.add(overlay);
        view.postInvalidate();
        return overlay;
    }

    /**
     * Removes every overlay and the info window. The map status and the marker-click listener
     * stay.
     */
    public synchronized void clear() {
        overlays.clear();
        infoWindow = null;
        view.postInvalidate();
    }

    public synchronized void setMapStatus(MapStatusUpdate update) {
        mapStatus = update.status;
        view.postInvalidate();
    }

    public synchronized void showInfoWindow(InfoWindow infoWindow) {
        this.infoWindow = infoWindow;
        view.postInvalidate();
    }

    public synchronized void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * The overlays now on the map, in the order they were added (a read-only copy).
     */
    public synchronized List<Overlay> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<Overlay>(overlays));
    }

    /**
     * The map status last set, or null if none was.
     */
    public synchronized MapStatus getMapStatus() {
        return mapStatus;
    }

    /**
     * The info window last shown, or null if none is.
     */
    public synchronized InfoWindow getInfoWindow() {
        return infoWindow;
    }

    /**
     * Taps a marker: calls the registered listener and returns its result. Returns false without
     * calling anything when no listener is registered or the marker is not on the map.
     */
    public boolean clickMarker(Marker marker) {
        OnMarkerClickListener listener;
        synchronized (this) {
            if (markerClickListener == null || !overlays.contains(marker)) {
                return false;
            }
            listener = markerClickListener;
        }
        return listener.onMarkerClick(marker);
    }
}
