// Stand-in for the map SDK's MapView (a renderer that can't be had here): draws no map, only a
// plain background and the number of markers on it. It owns the BaiduMap that keeps what the
// app puts on the map; the lifecycle calls have nothing to do.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(232, 228, 218));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * No zoom controls are drawn, so there is nothing to show or hide.
     */
    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int markers = 0;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                markers++;
            }
        }
        canvas.drawText("Map: " + markers + " markers", getPaddingLeft() + 8,
                getPaddingTop() + textPaint.getTextSize() + 8, textPaint);
    }
}
