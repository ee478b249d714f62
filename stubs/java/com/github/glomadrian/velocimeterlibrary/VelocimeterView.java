// Stand-in for the velocimeter library's gauge view (the library can't be had here): a small
// working view that keeps the value set and draws it as text under an arc filled in proportion
// to value / 100. The value is shown at once; the animate flag is ignored.
package com.github.glomadrian.velocimeterlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VelocimeterView extends View {
    private static final int MAX = 100;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private volatile int value;

    public VelocimeterView(Context context) {
        this(context, null);
    }

    public VelocimeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(8 * density);
        trackPaint.setColor(Color.argb(80, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(8 * density);
        arcPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(32 * density);
    }

    public void setValue(int value, boolean animate) {
        this.value = value;
        postInvalidate();
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int shown = value;
        float inset = trackPaint.getStrokeWidth();
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        if (side > 0) {
            float left = (getWidth() - side) / 2;
            float top = (getHeight() - side) / 2;
            oval.set(left, top, left + side, top + side);
            // A 270-degree gauge open at the bottom; the arc covers value / 100 of it.
            float fraction = Math.max(0, Math.min(MAX, shown)) / (float) MAX;
            canvas.drawArc(oval, 135, 270, false, trackPaint);
            canvas.drawArc(oval, 135, 270 * fraction, false, arcPaint);
        }
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(shown), getWidth() / 2f, y, textPaint);
    }
}
