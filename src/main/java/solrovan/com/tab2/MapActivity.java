/*
 * Shows a map of parking locations and lets the user query a device's trip for a chosen date, then
 * draws that trip one segment at a time with its start, end, event and video markers. onCreate
 * places the parking markers and wires three bottom buttons whose clicks go through
 * buttonViewHandler, which rebuilds the line_1 panel as either a query form or a result panel and
 * toggles the line_2 video list. Submitting the form starts LoadingActivity and a Timer that polls
 * MyApplication for the reply; once it arrives, handler calls path(1), which redraws the map and
 * refills info, points, events, has_video and json_two. Video thumbnails download on a worker
 * thread, and the video handler then builds the list on the main thread, setting video_type. Each
 * marker's extra Bundle carries an int "type" that the marker click listener uses to choose what
 * to show.
 */
package solrovan.com.tab2;

import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.CoordinateConverter.CoordType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video list used here is looked up by R.id.list in setViews and given its own adapter,
 * alongside the MapView in the same layout.
 */
public class MapActivity extends ListActivity {
    /**
     * Passed to showDialog; onCreateDialog ignores the id, so any id would build the same date
     * picker.
     */
    private static final int DATE_DIALOG_ID = 1;
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;
    private int type = 0;
    private TextView showDate = null;
    private Button pickDate = null;
    /**
     * Device spinner in the query form; it is recreated by view_time each time the form is
     * rebuilt.
     */
    private Spinner carno = null;
    /**
     * Segment spinner in the result panel; it is recreated by view_res, and its position p selects
     * path(p + 1).
     */
    private Spinner S_num = null;
    private ArrayAdapter<CharSequence> adapterCity = null;
    private ArrayAdapter<CharSequence> adapterCity_res = null;
    /**
     * Read once when the activity is constructed. query() indexes dids with the position chosen in
     * a spinner filled from carnoInfo, so the two arrays are treated as parallel.
     */
    private String[] carnoInfo = MyApplication.getCarnoInfo();
    private String[] dids = MyApplication.getDids();
    /**
     * Source of the labels for the segment spinner; query_mes copies them into ress in order, one
     * per segment.
     */
    private String[] china = {"\u7b2c\u4e00\u6bb5\u8def\u7a0b", "\u7b2c\u4e8c\u6bb5\u8def\u7a0b", "\u7b2c\u4e09\u6bb5\u8def\u7a0b", "\u7b2c\u56db\u6bb5\u8def\u7a0b", "\u7b2c\u4e94\u6bb5\u8def\u7a0b",
            "\u7b2c\u516d\u6bb5\u8def\u7a0b", "\u7b2c\u4e03\u6bb5\u8def\u7a0b", "\u7b2c\u516b\u6bb5\u8def\u7a0b", "\u7b2c\u4e5d\u6bb5\u8def\u7a0b", "\u7b2c\u5341\u6bb5\u8def\u7a0b",
            "\u7b2c\u5341\u4e00\u6bb5\u8def\u7a0b", "\u7b2c\u5341\u4e8c\u6bb5\u8def\u7a0b", "\u7b2c\u5341\u4e09\u6bb5\u8def\u7a0b", "\u7b2c\u5341\u56db\u6bb5\u8def\u7a0b", "\u7b2c\u5341\u4e94\u6bb5\u8def\u7a0b"};
    /**
     * Parsed query reply. Element 0 is an object holding "err" and, under the segment number as a
     * string key, optional "video" and "event" arrays; elements 1 and up are the segments' point
     * arrays.
     */
    private JSONArray json = null;
    /**
     * Thumbnails filled by the worker thread in get_img, index-aligned with json_two and with the
     * list rows.
     */
    private Bitmap[] bit = null;
    ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
    /**
     * Video entries of the segment drawn last, each with x, y, img, video, event, size and time
     * fields.
     */
    private JSONArray json_two = null;
    /**
     * Video URLs in the same order as the list rows, so a clicked row position opens
     * urls[position].
     */
    private String[] urls = null;
    /**
     * Positions of the video markers in json_two order; the type-1 marker click searches this
     * array to find the matching list row.
     */
    private LatLng[] pts = null;
    /**
     * Position last selected in the device spinner; query() reads it as the index into dids.
     */
    private int index = 0;
    /**
     * False while thumbnails are loading and set true by setViews once the list exists; both video
     * paths refuse to open the list until it is true.
     */
    private boolean video_type = false;
    private boolean has_video = false;
    /**
     * Row of the clicked video marker, read later by the Runnable posted to the list.
     */
    private int q = -1;
    /**
     * Stays -1 until a reply is parsed; buttons 2 and 3 open results or videos only when it is 0,
     * otherwise they fall back to the query form.
     */
    private int err = -1;
    /**
     * Holds the segment statistics shown in the result panel. onCreate seeds defaults so the
     * labels have values before any query, and path replaces the whole object on each call.
     */
    private JSONObject info = new JSONObject();
    /**
     * Anchors for the start and end info windows of the current segment, reset at the start of
     * every path call.
     */
    private JSONObject points = new JSONObject();
    /**
     * Date picked for the query; mMonth is zero-based as in Calendar, so January is 0.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private TextView carno_text;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Screen size in pixels drives every dynamic layout below.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        height = metric.heightPixels;
        width = metric.widthPixels;
        // Integer scale factor used for most heights and margins: a 1080-pixel-wide screen gives 3
        // and a 720-pixel one gives 2. A screen narrower than 320 pixels gives 0, which zeroes
        // every size-scaled dimension.
        size = width / 320;
        // The map SDK is initialized before setContentView inflates the layout that contains the
        // MapView.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_map);
        mMapView = (MapView) findViewById(R.id.bmapView);
        mMapView.showZoomControls(false);
        MyApplication.setMap(getApplication());
        mBaiduMap = mMapView.getMap();
        // Default statistics, so that reading info.getInt and info.getString in the handlers
        // succeeds before the first query.
        try {
            info.put("v_max", 0);
            info.put("v_avg", "0");
            info.put("t_sum", "");
            info.put("sum", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyApplication.getCarnoInfo();
        // Each parking entry stores latitude and longitude as integers scaled by one million, so
        // 31230416 becomes 31.230416 degrees.
        JSONArray parking = MyApplication.getParking();
        JSONArray parks = new JSONArray();
        if (parking != null) {
            // One converter from GPS coordinates to map coordinates is reused for every point,
            // with coord() setting the input before each convert().
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordType.GPS);
            for (int i = 0; i < parking.length(); i++) {
                try {
                    JSONObject parking_i = (JSONObject) parking.get(i);
                    double x = (double) (parking_i.getInt("latitude")) / 1000000;
                    double y = (double) (parking_i.getInt("longitude")) / 1000000;
                    converter.coord(new LatLng(x, y));
                    LatLng pt = converter.convert();
                    // parks keeps converted positions in the same order as parking, so the index
                    // stored in the marker bundle can look up both the position and the label in
                    // the click listener.
                    parks.put(pt);
                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.p);
                    OverlayOptions option = new MarkerOptions().position(pt).icon(bitmap);
                    Marker marker = (Marker) (mBaiduMap.addOverlay(option));
                    Bundle bundle = new Bundle();
                    // Type 2 marks a parking marker; "i" is its index into parks and into the
                    // device label array.
                    bundle.putInt("type", 2);
                    bundle.putInt("i", i);
                    marker.setExtraInfo(bundle);
                    // The camera centres on the first parking location at zoom 10; later entries
                    // only add markers.
                    if (i == 0) {
                        MapStatus mMapStatus = new MapStatus.Builder().target(pt).zoom(10).build();
                        MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                        mBaiduMap.setMapStatus(mMapStatusUpdate);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // With no parking data the map stays empty and only a toast is shown.
            Toast.makeText(getApplicationContext(), "\u8be5\u8bbe\u5907\u8fd8\u672a\u4e0a\u4f20\u6570\u636e", Toast.LENGTH_LONG).show();
        }
        // Each marker carries a Bundle whose "type" selects the response: 0 start, 3 end, 5 event,
        // 2 parking and 1 video. Other types do nothing.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                Bundle bundle = marker.getExtraInfo();

                // Local label array that shadows the spinner field; it is indexed by the parking
                // marker's "i", so it needs at least as many entries as the parking array.
                String[] carno = MyApplication.getCarnoInfo();
                if (bundle.getInt("type") == 0) {
                    // A white-text label on the title background becomes the info window, placed
                    // with a vertical offset of -70 so it sits above the marker.
                    TextView text = new TextView(getApplicationContext());
                    text.setText(" " + bundle.getString("start") + " ");
                    text.setTextSize(20);
                    text.setTextColor(Color.argb(255, 255, 255, 255));
                    text.setBackgroundResource(R.drawable.map_title_bg);
                    InfoWindow mInfoWindow = null;
                    try {
                        // The start position comes from points, which path fills for the segment
                        // currently drawn.
                        mInfoWindow = new InfoWindow(text, (LatLng) points.get("start"), -70);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mBaiduMap.showInfoWindow(mInfoWindow);
                } else if (bundle.getInt("type") == 3) {
                    TextView text = new TextView(getApplicationContext());
                    text.setText(" " + bundle.getString("end") + " ");
                    text.setTextSize(20);
                    text.setTextColor(Color.argb(255, 255, 255, 255));
                    text.setBackgroundResource(R.drawable.map_title_bg);
                    InfoWindow mInfoWindow = null;
                    try {
                        mInfoWindow = new InfoWindow(text, (LatLng) points.get("end"), -70);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mBaiduMap.showInfoWindow(mInfoWindow);
                } else if (bundle.getInt("type") == 5) {
                    TextView text = new TextView(getApplicationContext());
                    // The event window shows the time and speed strings that event() stored in the
                    // marker bundle.
                    text.setText("  \u4e8b\u4ef6\u540d\u79f0\uff1a\u8f66\u9053\u504f\u79fb   \n " +
                            "\u65f6\u95f4\uff1a " + bundle.getString("event") + " \n " +
                            "\u901f\u5ea6\uff1a" + bundle.getString("speed"));
                    text.setTextSize(20);
                    text.setTextColor(Color.argb(255, 255, 255, 255));
                    text.setBackgroundResource(R.drawable.map_title_bg);
                    InfoWindow mInfoWindow = null;
                    try {
                        // events is keyed by the trimmed time text, so two events with the same
                        // time text resolve to the position of the one added last.
                        mInfoWindow = new InfoWindow(text, (LatLng) events.get(bundle.getString("event")), -70);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mBaiduMap.showInfoWindow(mInfoWindow);
                } else if (bundle.getInt("type") == 2) {
                    TextView text = new TextView(getApplicationContext());
                    text.setText(" " + carno[bundle.getInt("i")] + " ");
                    text.setTextSize(20);
                    text.setTextColor(Color.argb(255, 255, 255, 255));
                    text.setBackgroundResource(R.drawable.map_title_bg);
                    InfoWindow mInfoWindow = null;
                    try {
                        // parks is captured by this listener from onCreate and is never rebuilt,
                        // although path clears the parking markers from the map.
                        mInfoWindow = new InfoWindow(text, (LatLng) parks.get(bundle.getInt("i")), -70);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mBaiduMap.showInfoWindow(mInfoWindow);
                } else if (bundle.getInt("type") == 1) {
                    // The video list can be shown only when the segment has videos (has_video)
                    // and the thumbnails have finished loading (video_type).
                    if (has_video) {
                        if (video_type) {
                            // Opening the list from a marker mirrors button 3: it highlights
                            // btn_3, collapses the buttons, hides the form panel and shows line_2.
                            btn_2.setTextColor(Color.argb(255, 0, 0, 0));
                            btn_1.setTextColor(Color.argb(255, 0, 0, 0));
                            btn_3.setTextColor(Color.argb(254, 255, 255, 255));
                            layoutParams_btn_1.bottomMargin = 0;
                            btn_1.setLayoutParams(layoutParams_btn_1);
                            layoutParams_btn_2.bottomMargin = 0;
                            btn_2.setLayoutParams(layoutParams_btn_2);
                            layoutParams_btn_3.bottomMargin = 0;
                            btn_3.setLayoutParams(layoutParams_btn_3);
                            line_1.setVisibility(View.GONE);
                            line_2.setVisibility(View.VISIBLE);
                            // Finds the list row for the tapped marker, reattaches the adapter,
                            // scrolls to that row, and highlights it in a posted Runnable so the
                            // highlight runs after the list has laid out its children.
                            for (int i = 0; i < pts.length; i++) {
                                if (pts[i] == marker.getPosition()) {
                                    q = i;
                                    lv.setAdapter(adapter);
                                    lv.setSelection(q);
                                    lv.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d("tag", String.valueOf(lv.getFirstVisiblePosition()));
                                            // getChildAt counts only visible children, so the row
                                            // index is shifted by the first visible position; row
                                            // 7 with row 5 first visible is child 2.
                                            lv.getChildAt(q - lv.getFirstVisiblePosition()).setBackgroundColor(Color.argb(255, 200, 230, 232));
                                        }
                                    });
                                }
                            }
                        } else {
                            Toast toast = Toast.makeText(getApplicationContext(), "\u89c6\u9891\u6570\u636e\u52a0\u8f7d\u4e2d...", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "\u8be5\u8def\u6bb5\u6ca1\u6709\u4ea7\u751f\u89c6\u9891\u3002\u3002\u3002", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }

                }
                return false;
            }
        });

        // The three bottom tabs: btn_1 for the query form, btn_2 for results, btn_3 for the video
        // list.
        btn_1 = (Button) findViewById(R.id.btn_1);
        btn_2 = (Button) findViewById(R.id.btn_2);
        btn_3 = (Button) findViewById(R.id.btn_3);

        line_1 = (RelativeLayout) findViewById(R.id.line_1);
        line_2 = (RelativeLayout) findViewById(R.id.line_2);
        // Both panels start hidden. line_1's background alpha of 125 out of 255 makes it about
        // half transparent.
        line_1.setVisibility(View.GONE);
        line_1.getBackground().setAlpha(125);
        layoutParams_1 = (RelativeLayout.LayoutParams) line_1.getLayoutParams();
        layoutParams_2 = (RelativeLayout.LayoutParams) line_2.getLayoutParams();
        line_2.setVisibility(View.GONE);
        // Kept so the handler can raise or lower the buttons. A bottomMargin of 0 means line_1 is
        // closed, and size * btn_y means it is open, which is 240 pixels when size is 3.
        layoutParams_btn_1 = (RelativeLayout.LayoutParams) btn_1.getLayoutParams();
        layoutParams_btn_2 = (RelativeLayout.LayoutParams) btn_2.getLayoutParams();
        layoutParams_btn_3 = (RelativeLayout.LayoutParams) btn_3.getLayoutParams();
        // Clicks only post a message; the panel rebuilding runs later in buttonViewHandler on the
        // main thread.
        btn_1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 1;
                buttonViewHandler.sendMessage(msg);
            }
        });

        btn_2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 2;
                buttonViewHandler.sendMessage(msg);
            }
        });
        btn_3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                msg.what = 3;
                buttonViewHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Handles the three tab clicks: 1 toggles the query form, 2 toggles the result panel, and 3
     * toggles the video list. Whether line_1 is open is read from btn_1's bottomMargin, so the
     * three buttons' margins must stay equal.
     */
    Handler buttonViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Without any device ids nothing opens and only a toast appears.
            if (dids != null) {
                switch (msg.what) {
                    case 1:
                        // The old dynamic views are removed first, so closing the panel also
                        // leaves line_1 empty and opening it starts from a fresh set of views.
                        init();
                        if (layoutParams_btn_1.bottomMargin == 0) {
                            layoutParams_btn_1.bottomMargin = size * btn_y;
                            btn_1.setLayoutParams(layoutParams_btn_1);
                            layoutParams_btn_2.bottomMargin = size * btn_y;
                            btn_2.setLayoutParams(layoutParams_btn_2);
                            layoutParams_btn_3.bottomMargin = size * btn_y;
                            btn_3.setLayoutParams(layoutParams_btn_3);
                            line_1.setVisibility(View.VISIBLE);
                            // view_time must run before sz and add_time, because those two use the
                            // spinner and date button it creates.
                            view_time();
                            sz();
                            add_time();
                            btn_2.setTextColor(Color.argb(255, 0, 0, 0));
                            btn_1.setTextColor(Color.argb(254, 255, 255, 255));
                            btn_3.setTextColor(Color.argb(255, 0, 0, 0));
                        } else {
                            layoutParams_btn_1.bottomMargin = 0;
                            btn_1.setLayoutParams(layoutParams_btn_1);
                            layoutParams_btn_2.bottomMargin = 0;
                            btn_2.setLayoutParams(layoutParams_btn_2);
                            layoutParams_btn_3.bottomMargin = 0;
                            btn_3.setLayoutParams(layoutParams_btn_3);
                            line_1.setVisibility(View.GONE);
                            btn_1.setTextColor(Color.argb(255, 0, 0, 0));
                            btn_2.setTextColor(Color.argb(254, 0, 0, 0));
                            btn_3.setTextColor(Color.argb(255, 0, 0, 0));
                        }
                        line_2.setVisibility(View.GONE);
                        break;
                    case 2:
                        init();
                        if (layoutParams_btn_1.bottomMargin == 0) {
                            // Results exist only after a reply with err 0. path(1) redraws segment
                            // 1 each time the panel opens, regardless of the segment chosen
                            // earlier.
                            if (err == 0) {
                                path(1);
                                // view_res creates the labels that the lines below fill with the
                                // statistics path just computed.
                                view_res();
                                sz_res();
                                btn_1.setTextColor(Color.argb(255, 0, 0, 0));
                                btn_2.setTextColor(Color.argb(254, 255, 255, 255));
                                btn_3.setTextColor(Color.argb(255, 0, 0, 0));
                                try {
                                    m_velocity.setText("\u6700\u5feb\u901f\u5ea6\uff1a" + info.getInt("v_max") + "km/h");
                                    a_velocity.setText("\u5e73\u5747\u901f\u5ea6\uff1a" + info.getString("v_avg") + "km/h");
                                    time.setText("\u603b\u8017\u65f6:" + info.getString("t_sum"));
                                    path.setText("\u603b\u8def\u7a0b\uff1a" + info.getString("sum") + "km");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // With no usable reply, the query form opens in place of results
                                // and a toast asks the user to choose a time first.
                                view_time();
                                sz();
                                add_time();
                                Toast toast = Toast.makeText(getApplicationContext(), "\u8bf7\u5148\u9009\u62e9\u65f6\u95f4", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                btn_2.setTextColor(Color.argb(255, 0, 0, 0));
                                btn_1.setTextColor(Color.argb(254, 255, 255, 255));
                                btn_3.setTextColor(Color.argb(255, 0, 0, 0));
                            }
                            // Both branches open line_1 by lifting the buttons by size * btn_y
                            // pixels.
                            layoutParams_btn_1.bottomMargin = size * btn_y;
                            btn_1.setLayoutParams(layoutParams_btn_1);
                            layoutParams_btn_2.bottomMargin = size * btn_y;
                            btn_2.setLayoutParams(layoutParams_btn_2);
                            layoutParams_btn_3.bottomMargin = size * btn_y;
                            btn_3.setLayoutParams(layoutParams_btn_3);
                            line_1.setVisibility(View.VISIBLE);
                        } else {
                            layoutParams_btn_1.bottomMargin = 0;
                            btn_1.setLayoutParams(layoutParams_btn_1);
                            layoutParams_btn_2.bottomMargin = 0;
                            btn_2.setLayoutParams(layoutParams_btn_2);
                            layoutParams_btn_3.bottomMargin = 0;
                            btn_3.setLayoutParams(layoutParams_btn_3);
                            line_1.setVisibility(View.GONE);
                            btn_2.setTextColor(Color.argb(255, 0, 0, 0));
                            btn_1.setTextColor(Color.argb(255, 0, 0, 0));
                            btn_3.setTextColor(Color.argb(255, 0, 0, 0));
                        }
                        line_2.setVisibility(View.GONE);
                        break;
                    case 3:
                        // The video list needs a usable reply, videos for the drawn segment and
                        // finished thumbnails. Each missing condition shows its own toast.
                        if (err == 0) {
                            if (has_video) {
                                if (video_type) {
                                    // Toggles line_2 and highlights btn_3 only when the list is
                                    // being shown.
                                    if (line_2.getVisibility() == View.GONE) {
                                        line_2.setVisibility(View.VISIBLE);
                                        btn_2.setTextColor(Color.argb(255, 0, 0, 0));
                                        btn_1.setTextColor(Color.argb(255, 0, 0, 0));
                                        btn_3.setTextColor(Color.argb(254, 255, 255, 255));
                                    } else {
                                        line_2.setVisibility(View.GONE);
                                        btn_2.setTextColor(Color.argb(255, 0, 0, 0));
                                        btn_1.setTextColor(Color.argb(255, 0, 0, 0));
                                        btn_3.setTextColor(Color.argb(255, 0, 0, 0));
                                    }
                                    // Opening or closing the video list always closes line_1 and
                                    // drops the buttons back to the bottom.
                                    layoutParams_btn_1.bottomMargin = 0;
                                    btn_1.setLayoutParams(layoutParams_btn_1);
                                    layoutParams_btn_2.bottomMargin = 0;
                                    btn_2.setLayoutParams(layoutParams_btn_2);
                                    layoutParams_btn_3.bottomMargin = 0;
                                    btn_3.setLayoutParams(layoutParams_btn_3);
                                    line_1.setVisibility(View.GONE);
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "\u89c6\u9891\u6570\u636e\u52a0\u8f7d\u4e2d...", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            } else {
                                Toast toast = Toast.makeText(getApplicationContext(), "\u8be5\u8def\u6bb5\u6ca1\u6709\u89c6\u9891\u4ea7\u751f\u3002\u3002\u3002", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        } else {
                            // Without a usable reply, the query form is opened exactly as in case
                            // 1.
                            init();
                            view_time();
                            sz();
                            add_time();
                            Toast toast = Toast.makeText(getApplicationContext(), "\u8bf7\u5148\u9009\u62e9\u65f6\u95f4", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            btn_2.setTextColor(Color.argb(255, 0, 0, 0));
                            btn_1.setTextColor(Color.argb(254, 255, 255, 255));
                            btn_3.setTextColor(Color.argb(255, 0, 0, 0));
                            layoutParams_btn_1.bottomMargin = size * btn_y;
                            btn_1.setLayoutParams(layoutParams_btn_1);
                            layoutParams_btn_2.bottomMargin = size * btn_y;
                            btn_2.setLayoutParams(layoutParams_btn_2);
                            layoutParams_btn_3.bottomMargin = size * btn_y;
                            btn_3.setLayoutParams(layoutParams_btn_3);
                            line_1.setVisibility(View.VISIBLE);
                            line_2.setVisibility(View.GONE);
                        }
                        break;
                }
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), "\u8be5\u8bbe\u5907\u8fd8\u672a\u4e0a\u4f20\u6570\u636e", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    };
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Runs when a query reply has been parsed, and rebuilds line_1 as the result panel for
            // segment 1. Segment 1 is drawn first. The spinner positions later map to
            // path(position + 1).
            path(1);
            init();
            btn_1.setTextColor(Color.argb(255, 0, 0, 0));
            btn_2.setTextColor(Color.argb(254, 255, 255, 255));
            view_res();
            sz_res();
            try {
                // path(1) has just replaced info, so these labels show segment 1's figures.
                m_velocity.setText("\u6700\u5feb\u901f\u5ea6\uff1a" + info.getInt("v_max") + "km/h");
                a_velocity.setText("\u5e73\u5747\u901f\u5ea6\uff1a" + info.getString("v_avg") + "km/h");
                time.setText("\u603b\u8017\u65f6:" + info.getString("t_sum"));
                path.setText("\u603b\u8def\u7a0b\uff1a" + info.getString("sum") + "km");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Receives the message sent by get_img's worker thread, so setViews touches the list on the
     * main thread.
     */
    private Handler video = new Handler() {
        public void handleMessage(Message msg) {
            setViews();
        }

    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the polling timer so query_mes no longer runs after the activity is destroyed.
        if (timer != null)
            timer.cancel();
        // MapView lifecycle calls are forwarded from the activity's lifecycle methods.
        mMapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Places one type-1 marker per video entry of the current segment and records each converted
     * position in pts in json_two order.
     */
    private void add_video() {
        pts = new LatLng[json_two.length()];
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordType.GPS);
        try {
            for (int i = 0; i < json_two.length(); i++) {
                JSONObject data = (JSONObject) json_two.get(i);
                // x and y must be decimal numbers in the JSON, because an integer value is
                // returned as Integer and the cast to double throws.
                double x = (double) data.get("x");
                double y = (double) data.get("y");
                converter.coord(new LatLng(x, y));
                LatLng pt = converter.convert();
                pts[i] = pt;
                BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.v);
                OverlayOptions option = new MarkerOptions().position(pt).icon(bitmap);
                Marker marker = (Marker) (mBaiduMap.addOverlay(option));
                Bundle bundle = new Bundle();
                bundle.putInt("type", 1);
                marker.setExtraInfo(bundle);
                // Marks the thumbnails as not ready before the download starts.
                video_type = false;
                get_img();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the query form inside line_1: a label, the device spinner, the date text, the date
     * button and the submit button. Each view is added first, so its layout params are already
     * RelativeLayout params, and then sized and offset from the top-left.
     */
    private void view_time() {
        carno_text = new TextView(this);
        carno_text.setText("\u8f66\u724c\u53f7\uff1a");
        carno_text.setGravity(Gravity.CENTER);
        carno_text.setTextSize(15);
        carno_text.setTextColor(Color.argb(255, 0, 0, 0));
        line_1.addView(carno_text);
        RelativeLayout.LayoutParams carno_text_params = (LayoutParams) carno_text.getLayoutParams();
        carno_text_params.height = size * 25;
        carno_text_params.topMargin = size * 10;
        carno_text_params.leftMargin = size * 10;
        carno_text.setLayoutParams(carno_text_params);
        carno = new Spinner(this);
        line_1.addView(carno);
        RelativeLayout.LayoutParams Spinner_params = (LayoutParams) carno.getLayoutParams();
        Spinner_params.topMargin = size * 5;
        Spinner_params.height = size * 30;
        Spinner_params.leftMargin = size * 50;
        carno.setLayoutParams(Spinner_params);
        showDate = new TextView(this);
        showDate.setGravity(Gravity.CENTER);
        showDate.setTextSize(15);
        showDate.setTextColor(Color.argb(255, 0, 0, 0));
        line_1.addView(showDate);
        RelativeLayout.LayoutParams showDate_params = (LayoutParams) showDate.getLayoutParams();
        showDate_params.height = size * 25;
        // With a width of 1080 and size 3, the date text starts 405 + 150 = 555 pixels from the
        // left.
        showDate_params.leftMargin = width * 3 / 8 + 150;
        showDate_params.topMargin = size * 10;
        showDate.setLayoutParams(showDate_params);
        pickDate = new Button(this);
        pickDate.setBackgroundResource(R.drawable.date);
        // Swaps the button image on press and release, and returns false so the click listener
        // still receives the click.
        pickDate.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.date_tab_1);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.date_tab_2);
                }
                return false;
            }
        });
        line_1.addView(pickDate);
        RelativeLayout.LayoutParams pickDate_params = (LayoutParams) pickDate.getLayoutParams();
        // Both buttons are a fifth of the screen wide, side by side, with submit at 1/5 and the
        // date button at 3/5 of the width. At a width of 1080 they are 216 pixels wide, at 216 and
        // 648.
        pickDate_params.width = width / 5;
        pickDate_params.height = size * 25;
        pickDate_params.leftMargin = width * 3 / 5;
        pickDate_params.topMargin = size * 40;
        pickDate.setLayoutParams(pickDate_params);
        submit = new ImageButton(this);
        submit.setBackgroundResource(R.drawable.submit_tab_2);
        submit.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.submit_tab_1);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.submit_tab_2);
                }
                return false;
            }
        });
        line_1.addView(submit);
        RelativeLayout.LayoutParams submit_params = (LayoutParams) submit.getLayoutParams();
        submit_params.width = width / 5;
        submit_params.height = size * 25;
        submit_params.leftMargin = width / 5;
        submit_params.topMargin = size * 40;
        submit.setLayoutParams(submit_params);
        submit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A query needs a network connection and a device list. Otherwise a toast explains
                // which is missing.
                if (Post.isNetworkAvailable(MapActivity.this)) {
                    if (dids != null) {
                        query();
                    } else {
                        Toast toast = Toast.makeText(getApplicationContext(), "\u8be5\u8bbe\u5907\u8fd8\u672a\u4e0a\u4f20\u6570\u636e", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "\u5f53\u524d\u6ca1\u6709\u7f51\u7edc", Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });
    }

    /**
     * Builds the result panel: a label and the segment spinner on top, then path and time labels
     * at size * 35 and the two speed labels at size * 55, each row split into two halves of the
     * width.
     */
    private void view_res() {
        carno_text = new TextView(this);
        carno_text.setText("\u8def\u7a0b\uff1a");
        carno_text.setGravity(Gravity.CENTER);
        carno_text.setTextSize(15);
        carno_text.setTextColor(Color.argb(255, 0, 0, 0));
        line_1.addView(carno_text);
        RelativeLayout.LayoutParams carno_text_params = (LayoutParams) carno_text.getLayoutParams();
        // The label fills the fifth of the width to the left of the spinner, which starts at width
        // / 5, less a 10-pixel gap.
        carno_text_params.width = width * 1 / 5 - 10;
        carno_text_params.height = size * 25;
        carno_text_params.topMargin = size * 5;
        carno_text_params.leftMargin = size * 5;
        carno_text.setLayoutParams(carno_text_params);
        S_num = new Spinner(this);
        line_1.addView(S_num);
        RelativeLayout.LayoutParams Spinner_params = (LayoutParams) S_num.getLayoutParams();
        Spinner_params.width = width * 3 / 5;
        Spinner_params.height = size * 30;
        Spinner_params.topMargin = size * 5;
        Spinner_params.leftMargin = width / 5;
        S_num.setLayoutParams(Spinner_params);
        path = new TextView(this);
        path.setGravity(Gravity.CENTER);
        path.setTextSize(15);
        path.setTextColor(Color.argb(255, 0, 0, 0));
        path.setText("\u603b\u8def\u7a0b\uff1a");
        line_1.addView(path);
        RelativeLayout.LayoutParams path_params = (LayoutParams) path.getLayoutParams();
        path_params.width = width * 1 / 2;
        path_params.height = size * 20;
        path_params.topMargin = size * 35;
        path.setLayoutParams(path_params);
        time = new TextView(this);
        time.setGravity(Gravity.CENTER);
        time.setTextSize(15);
        time.setTextColor(Color.argb(255, 0, 0, 0));
        time.setText("\u603b\u8017\u65f6\uff1a");
        line_1.addView(time);
        RelativeLayout.LayoutParams time_params = (LayoutParams) time.getLayoutParams();
        time_params.width = width / 2;
        time_params.height = size * 20;
        time_params.leftMargin = width / 2;
        time_params.topMargin = size * 35;
        time.setLayoutParams(time_params);
        a_velocity = new TextView(this);
        a_velocity.setText("\u5e73\u5747\u901f\u5ea6\uff1a");
        a_velocity.setGravity(Gravity.CENTER);
        a_velocity.setTextSize(15);
        a_velocity.setTextColor(Color.argb(255, 0, 0, 0));
        line_1.addView(a_velocity);
        RelativeLayout.LayoutParams a_velocity_params = (LayoutParams) a_velocity.getLayoutParams();
        a_velocity_params.width = width / 2;
        a_velocity_params.height = size * 20;
        a_velocity_params.alignWithParent = true;
        a_velocity_params.topMargin = size * 55;
        a_velocity.setLayoutParams(a_velocity_params);
        m_velocity = new TextView(this);
        m_velocity.setText("\u6700\u5feb\u901f\u5ea6\uff1a");
        m_velocity.setGravity(Gravity.CENTER);
        m_velocity.setTextSize(15);
        m_velocity.setTextColor(Color.argb(255, 0, 0, 0));
        line_1.addView(m_velocity);
        RelativeLayout.LayoutParams m_velocity_params = (LayoutParams) m_velocity.getLayoutParams();
        m_velocity_params.width = width / 2;
        m_velocity_params.height = size * 20;
        m_velocity_params.leftMargin = width / 2;
        m_velocity_params.topMargin = size * 55;
        m_velocity.setLayoutParams(m_velocity_params);
    }

    /**
     * Only records the chosen device position; nothing is queried until submit is pressed.
     */
    private class OnItemSelectedListenerImpl implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            index = position;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * Segment positions start at 0 while segment data starts at json index 1, so position 0 draws
     * segment 1. The labels are refreshed from the info that path just rebuilt.
     */
    private class OnItemSelectedListenerImpl_res implements OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            path(position + 1);
            try {
                m_velocity.setText("\u6700\u5feb\u901f\u5ea6\uff1a" + info.getInt("v_max") + "km/h");
                a_velocity.setText("\u5e73\u5747\u901f\u5ea6\uff1a" + info.getString("v_avg") + "km/h");
                time.setText("\u603b\u8017\u65f6:" + info.getString("t_sum"));
                path.setText("\u603b\u8def\u7a0b\uff1a" + info.getString("sum") + "km");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

    }

    /**
     * Detaches every view that view_time and view_res can add. The fields keep their references
     * until the next build replaces them.
     */
    private void init() {
        line_1.removeView(submit);
        line_1.removeView(pickDate);
        line_1.removeView(showDate);
        line_1.removeView(carno);
        line_1.removeView(S_num);
        line_1.removeView(time);
        line_1.removeView(m_velocity);
        line_1.removeView(a_velocity);
        line_1.removeView(path);
        line_1.removeView(carno_text);
    }

    /**
     * Fills the device spinner from carnoInfo and attaches the listener that records the chosen
     * index.
     */
    private void sz() {
        adapterCity = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, carnoInfo);
        carno.setAdapter(adapterCity);
        carno.setOnItemSelectedListener(new OnItemSelectedListenerImpl());
    }

    /**
     * Fills the segment spinner from ress, so ress must already hold the reply's labels; callers
     * reach this only when err is 0, which query_mes sets together with ress.
     */
    private void sz_res() {
        adapterCity_res = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_dropdown_item, ress);
        S_num.setAdapter(adapterCity_res);
        S_num.setOnItemSelectedListener(new OnItemSelectedListenerImpl_res());
    }

    /**
     * Runs on the Timer thread every 120 ms after a query. It does nothing until MyApplication
     * reports a reply, then it stops the timer, clears the flag so the reply is handled once, and
     * parses it.
     */
    private class query_mes extends TimerTask {
        public void run() {
            if (MyApplication.isQuery_type()) {
                timer.cancel();
                MyApplication.setQuery_type(false);
                try {
                    // The reply is read from MyApplication under the key "query". Its first
                    // element must be an object carrying "err".
                    json = (JSONArray) MyApplication.getIntent_msg().get("query");
                    JSONObject json_err = (JSONObject) json.get(0);
                    err = json_err.getInt("err");
                    if (err == 0) {
                        // ress gets one label per segment, taken in order from china. china holds
                        // 15 entries, so a segment past the 15th is labelled with its number.
                        ress = new String[json.length() - 1];
                        for (int i = 0; i < json.length() - 1; i++) {
                            ress[i] = i < china.length ? china[i] : "\u7b2c" + (i + 1) + "\u6bb5\u8def\u7a0b";
                        }
                        Message message = new Message();
                        // Drawing segment 1 and the UI rebuild for the result panel go through
                        // handler, which runs on the main looper.
                        handler.sendMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Builds the video list from getData and marks the thumbnails as ready. A row click opens that
     * row's URL as video/mp4 through ACTION_VIEW, so the user's video app plays it.
     */
    private void setViews() {
        lv = (ListView) findViewById(R.id.list);
        adapter = new ImageSimpleAdapter(getApplicationContext(), getData(), R.layout.activity_list,
                new String[]{"title", "info", "img", "time"}, new int[]{R.id.title, R.id.info, R.id.img, R.id.time});
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tints the clicked row before the player starts.
                view.setBackgroundColor(Color.argb(255, 226, 220, 192));
                Uri uri = Uri.parse(urls[position]);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Log.v("URI:::::::::", uri.toString());
                intent.setDataAndType(uri, "video/mp4");
                startActivity(intent);
            }

        });
        video_type = true;
        // Scrolls the new list to row 3.
        lv.setSelection(3);
    }

    /**
     * Creates one row per video entry in json_two order, so row positions line up with urls and
     * pts. A row with no downloaded thumbnail array uses the drawable placeholder image.
     */
    private List<Map<String, Object>> getData() {
        list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < json_two.length(); i++) {
            try {
                JSONObject data = (JSONObject) json_two.get(i);
                Map<String, Object> map = new HashMap<String, Object>();
                if (bit != null) {
                    map.put("img", bit[i]);
                } else {
                    map.put("img", R.drawable.p_s);
                }
                map.put("title", "\u4e8b\u4ef6\u7c7b\u578b\uff1a" + data.get("event"));
                map.put("info", "\u89c6\u9891\u5927\u5c0f\uff1a" + data.get("size") + " MB");
                map.put("time", "\u53d1\u751f\u65f6\u95f4\uff1a" + data.get("time"));
                list.add(map);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Downloads and decodes one image with a plain blocking HTTP request. It returns null when the
     * URL is malformed, the request fails or the data cannot be decoded. The only caller shown is
     * the worker thread in get_img.
     */
    public Bitmap getBitmap(String imageUrl) {
        Bitmap mBitmap = null;
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            InputStream is = conn.getInputStream();
            mBitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mBitmap;
    }

    /**
     * Wires the date button and resets the picked date to today. setDateTime reads the calendar
     * again and writes the date text.
     */
    private void add_time() {
        initializeViews();
        Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        setDateTime();
    }

    private void initializeViews() {
        pickDate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Message msg = new Message();
                dateandtimeHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Opens the date dialog through the Activity's managed-dialog API. The first call builds the
     * dialog in onCreateDialog, and every call then passes through onPrepareDialog.
     */
    Handler dateandtimeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            showDialog(DATE_DIALOG_ID);
        }
    };

    /**
     * Stores the picked date and rewrites the date text that query() later reads.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDateDisplay();
        }
    };

    /**
     * Writes the date as year-month-day with zero padding after a three-character prefix. mMonth 2
     * and mDay 5 give "-03-05", and query() strips the prefix with substring(3).
     */
    private void updateDateDisplay() {
        showDate.setText(new StringBuilder().append("\u65e5\u671f\uff1a").append(mYear).append("-")
                .append(((mMonth + 1) < 10) ? ("0" + (mMonth + 1)) : (mMonth + 1)).append("-")
                .append((mDay < 10) ? ("0" + mDay) : mDay));
    }

    private void setDateTime() {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        updateDateDisplay();
    }

    /**
     * Builds the picker at the current fields; the id is ignored because this is the only managed
     * dialog.
     */
    protected Dialog onCreateDialog(int id) {
        return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
                mDay);
    }

    /**
     * Resets the reused dialog to the current fields each time it is shown, so it reflects the
     * latest date text.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
    }

    /**
     * Draws segment p of the reply. It clears the whole map, including parking and earlier
     * markers, adds its video and event markers, then the start marker, the route polyline and the
     * end marker, and centres on the end at zoom 14. It also rebuilds info. Each point is an array
     * of longitude, latitude, speed, time in seconds and a timestamp text.
     */
    private void path(int p) {
        mBaiduMap.clear();
        points = new JSONObject();
        try {
            JSONArray json_one = (JSONArray) json.get(p);
            JSONObject json_err = (JSONObject) json.get(0);
            JSONObject json_video = (JSONObject) json_err.opt(String.valueOf(p));
            // has_video ends up true only when this segment has a "video" array. Both click paths
            // read it before opening the video list.
            if (json_video != null) {
                if (json_video.opt("video") != null) {
                    has_video = true;
                    json_two = (JSONArray) json_video.opt("video");
                    add_video();
                } else {
                    has_video = false;
                }
                event((JSONArray) json_video.opt("event"));
            } else {
                has_video = false;
            }
            // This list of route points shadows the video-marker field pts, which keeps the
            // positions add_video just stored.
            List<LatLng> pts = new ArrayList<LatLng>();
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordType.GPS);
            LatLng pt = null;
            int v_max = 0;
            int v_sum = 0;
            int t_first = 0;
            int t_last = 0;
            JSONArray data = new JSONArray();
            for (int i = 0; i < json_one.length(); i++) {
                data = (JSONArray) json_one.get(i);
                if (i == 0) {
                    t_first = data.getInt(3);
                } else if (i == json_one.length() - 1) {
                    t_last = data.getInt(3);
                }
                // Accumulates the maximum and the sum of point speeds. The average is taken per
                // point, not weighted by time.
                int v = data.getInt(2);
                if (v > v_max) {
                    v_max = v;
                }
                v_sum += v;
                // Index 1 holds latitude and index 0 longitude, so they are swapped into LatLng's
                // latitude-first order.
                double x = (double) data.get(1);
                double y = (double) data.get(0);
                converter.coord(new LatLng(x, y));
                pt = converter.convert();
                if (i == 0) {
                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.s_p);
                    OverlayOptions option = new MarkerOptions().position(pt).icon(bitmap);
                    Marker marker = (Marker) (mBaiduMap.addOverlay(option));
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 0);
                    // Keeps the timestamp text from its eleventh character on; the text must be at
                    // least 10 characters long or substring throws.
                    bundle.putString("start", data.get(4).toString().substring(10));
                    points.put("start", pt);
                    marker.setExtraInfo(bundle);
                }
                pts.add(pt);
            }
            // The end marker uses pt and data as the loop left them, that is, the last point of
            // the segment.
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.p_s);
            OverlayOptions option = new MarkerOptions().position(pt).icon(bitmap);
            Marker marker = (Marker) (mBaiduMap.addOverlay(option));
            Bundle bundle = new Bundle();
            bundle.putInt("type", 3);
            bundle.putString("end", data.get(4).toString().substring(10));
            points.put("end", pt);
            marker.setExtraInfo(bundle);
            MapStatus mMapStatus = new MapStatus.Builder().target(pt).zoom(14).build();
            OverlayOptions polyline = new PolylineOptions().width(10).color(0xAA2A62AE).points(pts).visible(true);
            mBaiduMap.addOverlay(polyline);
            MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
            mBaiduMap.setMapStatus(mMapStatusUpdate);
            // The formatter runs in GMT+0, so a duration in milliseconds prints as hours, minutes
            // and seconds with no zone shift. HH is the hour of the day, so 25 hours prints as 01.
            DecimalFormat decimalFormat = new DecimalFormat("0.0");
            SimpleDateFormat formatter = new SimpleDateFormat(
                    "HH\u65f6mm\u5206ss\u79d2");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            info = new JSONObject();
            info.put("v_max", v_max);
            // json_one must hold at least one point. With none, this average is not a number, and
            // pt and data above are still empty.
            info.put("v_avg", decimalFormat.format((double) v_sum / json_one.length()));
            // With v_sum 600 over 10 points the average is 60.0. A 1800-second span prints as 00
            // hours 30 minutes 00 seconds.
            info.put("t_sum", formatter.format((t_last - t_first) * 1000));
            // Distance is the average speed times the elapsed hours: 60 km/h over 1800 s gives 60
            // * 1800 / 3600 = 30.0 km.
            info.put("sum", decimalFormat.format((((double) v_sum / json_one.length()) * (t_last - t_first)) / 3600));
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Places one type-5 marker per event and fills events, keyed by the trimmed time text, for the
     * info window lookup. A null array leaves events empty and adds no markers.
     */
    private void event(JSONArray event) {
        events = new JSONObject();
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordType.GPS);
        if (event != null) {
            for (int i = 0; i < event.length(); i++) {
                try {
                    JSONObject data = (JSONObject) event.get(i);
                    double x = (double) data.get("x");
                    double y = (double) data.get("y");
                    converter.coord(new LatLng(x, y));
                    LatLng pt = converter.convert();
                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.yi);
                    OverlayOptions option = new MarkerOptions().position(pt).icon(bitmap);
                    Marker marker = (Marker) (mBaiduMap.addOverlay(option));
                    Bundle bundle = new Bundle();
                    bundle.putInt("type", 5);
                    // Uses the same trimmed time text as the map key, so the click listener can
                    // look up the position from the bundle string.
                    bundle.putString("event", data.get("time").toString().substring(10));
                    bundle.putString("speed", data.get("speed").toString() + "km/h");
                    events.put(data.get("time").toString().substring(10), pt);
                    marker.setExtraInfo(bundle);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Downloads every thumbnail on a new thread and records each video URL, then signals the video
     * handler. A JSONException stops the loop before the message is sent, so setViews does not run
     * and video_type stays false.
     */
    private void get_img() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The arrays are replaced at the start of the download and filled entry by entry,
                // so they stay partly empty until the message is sent.
                bit = new Bitmap[json_two.length()];
                urls = new String[json_two.length()];
                try {
                    for (int i = 0; i < json_two.length(); i++) {
                        JSONObject data = (JSONObject) json_two.get(i);
                        bit[i] = getBitmap(data.getString("img"));
                        urls[i] = (String) data.get("video");
                    }
                    video.sendMessage(new Message());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private int size;
    private TextView a_velocity;
    private TextView m_velocity;
    private TextView path;
    private TextView time;
    private SimpleAdapter adapter;
    private RelativeLayout line_1;
    private RelativeLayout line_2;
    private Button btn_1;
    private Button btn_2;
    private Button btn_3;
    private RelativeLayout.LayoutParams layoutParams_1;
    private RelativeLayout.LayoutParams layoutParams_2;
    /**
     * Base lift for the bottom buttons when line_1 is open; it is multiplied by size, so 80
     * becomes 240 pixels when size is 3.
     */
    private static int btn_y = 80;
    private RelativeLayout.LayoutParams layoutParams_btn_1;
    private RelativeLayout.LayoutParams layoutParams_btn_2;
    private RelativeLayout.LayoutParams layoutParams_btn_3;
    private int width;
    private int height;
    /**
     * Polling timer for the current query; query() cancels any earlier one before scheduling a new
     * one.
     */
    private Timer timer;
    private ListView lv;
    private ArrayList<Map<String, Object>> list;
    /**
     * Labels for the segment spinner, one per segment of the last reply.
     */
    private String[] ress;
    private Button net;
    private int p;
    private ImageButton submit;
    /**
     * Map from trimmed event time text to marker position, rebuilt by event() for each segment
     * drawn.
     */
    private JSONObject events;
    /**
     * Starts a query for the selected device and date. The parameters are stored in MyApplication
     * and LoadingActivity is started. A new daemon Timer then checks every 120 ms, from now on,
     * for the reply.
     */
    private void query() {
        mBaiduMap.clear();
        MyApplication.setDid(dids[index]);
        // Drops the three-character prefix that updateDateDisplay writes, leaving only the
        // year-month-day text.
        MyApplication.setDate(showDate.getText().toString().substring(3));
        MyApplication.setName("query");
        Intent inent = new Intent(this, LoadingActivity.class);
        startActivity(inent);
        if (timer != null)
            timer.cancel();
        // A cancelled Timer cannot be scheduled again, so each query creates a fresh one; passing
        // true makes its thread a daemon.
        timer = new Timer(true);
        timer.schedule(new query_mes(), 0, 120);
    }

    /**
     * Two presses of back within 2000 ms leave the app. The first press shows a toast and records
     * the time, and the second goes to the home screen and ends the process. Both back presses are
     * consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if ((System.currentTimeMillis() - exitTime) > 2000) {
                    Toast.makeText(getApplicationContext(), "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u7a0b\u5e8f", Toast.LENGTH_SHORT).show();
                    exitTime = System.currentTimeMillis();
                } else {
                    // On platform levels above ECLAIR_MR1 the home screen is launched and the
                    // process exits; on older levels the package is restarted through
                    // ActivityManager.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                        System.exit(0);
                    } else {
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        am.restartPackage(getPackageName());
                    }
                }
                return true;


            }
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Starting at 0 makes the first back press always fall more than 2000 ms after it, so it only
     * shows the toast.
     */
    private long exitTime = 0;

}
