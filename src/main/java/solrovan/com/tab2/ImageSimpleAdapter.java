package solrovan.com.tab2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * SimpleAdapter that also binds a Bitmap value to an ImageView (the video thumbnails);
 * drawable ids and texts are bound as SimpleAdapter does.
 */
public class ImageSimpleAdapter extends SimpleAdapter {

    public ImageSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                              String[] from, int[] to) {
        super(context, data, resource, from, to);
        setViewBinder(new ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String textRepresentation) {
                if (data instanceof Bitmap && view instanceof ImageView) {
                    ((ImageView) view).setImageBitmap((Bitmap) data);
                    return true;
                }
                return false;
            }
        });
    }
}
