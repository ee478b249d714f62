/*
 * A View that plays an animated resource through Movie, looping it by elapsed uptime, or draws the
 * resource as a static Drawable when Movie cannot decode it. setMovieResource decides which of the
 * two fields holds content, then requests a new layout and redraw. onMeasure sizes the view to
 * that content, and onDraw renders it, testing movie first.
 */
package solrovan.com.tab2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * 播放 GIF 资源的控件。Movie 解不出时（没有原生解码），改为静态显示该资源的图片。
 */
public class GifView extends View {
    private Movie movie;
    private Drawable picture;
    private long movieStart;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovieResource(int resId) {
        movie = Movie.decodeStream(getResources().openRawResource(resId));
        // The drawable is loaded only when decoding gave no movie, so picture is null whenever a
        // movie is present.
        picture = movie == null ? getResources().getDrawable(resId) : null;
        // Zero means "not started", so the next onDraw restarts the animation from its first
        // frame.
        movieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = movie != null ? movie.width() : picture != null ? picture.getIntrinsicWidth() : 0;
        int h = movie != null ? movie.height() : picture != null ? picture.getIntrinsicHeight() : 0;
        setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            long now = SystemClock.uptimeMillis();
            if (movieStart == 0) movieStart = now;
            // A movie reporting duration 0 would make the modulo below divide by zero, so a
            // one-second loop is assumed instead.
            int duration = movie.duration() > 0 ? movie.duration() : 1000;
            // Elapsed time wraps by duration: 2500 ms after the start of a 1000 ms movie shows the
            // frame at 500 ms.
            movie.setTime((int) ((now - movieStart) % duration));
            movie.draw(canvas, (getWidth() - movie.width()) / 2f, (getHeight() - movie.height()) / 2f);
            // Invalidating from inside onDraw schedules the next frame, which keeps the animation
            // running for as long as the view is drawn.
            invalidate();
        } else if (picture != null) {
            picture.setBounds(0, 0, getWidth(), getHeight());
            picture.draw(canvas);
        }
    }
}
