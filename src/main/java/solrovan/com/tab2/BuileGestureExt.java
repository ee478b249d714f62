/*
 * Turns a fling into one of four direction codes and passes it to the OnGestureResult callback
 * given at construction. Buile wraps a SimpleOnGestureListener in a new GestureDetector, and the
 * caller must still feed touch events to that detector. The axis with the larger travel decides
 * the direction. A fling shorter than MIN_DISTANCE along that axis reports nothing.
 */
package solrovan.com.tab2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 手势识别：滑动结束时回报方向。0 向上，1 向下，2 向左，3 向右。
 */
public class BuileGestureExt {
    private static final int GESTURE_UP = 0;
    private static final int GESTURE_DOWN = 1;
    private static final int GESTURE_LEFT = 2;
    private static final int GESTURE_RIGHT = 3;
    // 最短滑动距离（像素）
    private static final int MIN_DISTANCE = 50;

    private final Context mContext;
    private final OnGestureResult onGestureResult;

    public interface OnGestureResult {
        void onGestureResult(int direction);
    }

    public BuileGestureExt(Context c, OnGestureResult onGestureResult) {
        this.mContext = c;
        this.onGestureResult = onGestureResult;
    }

    public GestureDetector Buile() {
        return new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The framework can hand onFling a null start event; returning false leaves such a
                // fling unhandled and reports no direction.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Ties go to the horizontal axis: dx = -60, dy = 60 reports GESTURE_LEFT (2),
                // while dx = 30, dy = -20 is dropped because 30 < MIN_DISTANCE.
                if (Math.abs(dx) >= Math.abs(dy)) {
                    if (Math.abs(dx) < MIN_DISTANCE) return false;
                    onGestureResult.onGestureResult(dx < 0 ? GESTURE_LEFT : GESTURE_RIGHT);
                } else {
                    if (Math.abs(dy) < MIN_DISTANCE) return false;
                    onGestureResult.onGestureResult(dy < 0 ? GESTURE_UP : GESTURE_DOWN);
                }
                return true;
            }
        });
    }
}
