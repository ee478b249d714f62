/*
 * Drives the map tab end to end under Robolectric: before every test the user is logged in, the
 * app is launched through Host, the tab host is switched to tab 1, and the MapActivity, its map
 * and the line_1 panel are kept. Tests act only through views and map overlays. query() opens the
 * date form, picks a car and day, submits, and waits until the toast, the loading screen and the
 * query flag all show the reply has landed. markers(), types() and tap() then read markers, tracks
 * and info windows, and assertFigures and assertPanels read the result text and the panel and
 * button states.
 */
package solrovan.com.tab2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The map tab (MapActivity) — parking markers, track query, results, events and videos. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * color() masks text colours to RGB, so a highlighted tab button reads as WHITE and the others
     * as BLACK whatever their alpha.
     */
    private static final int WHITE = 0xFFFFFF, BLACK = 0;
    private Host host;
    private MapActivity map;
    private BaiduMap bm;
    /**
     * This panel holds either the date form or the result form, and child() searches only its
     * direct children.
     */
    private ViewGroup line1;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        Data.login(Host.app(), 7, "13800000000", "true", "2026-12-01 10:00:00");
        host.launch();
        // Both conditions are needed: the parking data must be loaded and the tab screen must be
        // in front before a tab can be chosen.
        host.until(() -> MyApplication.getParking() != null && host.front() instanceof MainActivity, "bound devices loaded");
        ((TabActivity) host.front()).getTabHost().setCurrentTab(1); // the user taps the map tab
        map = host.waitFor(MapActivity.class);
        bm = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        line1 = map.findViewById(R.id.line_1);
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void mapTabShowsParkingThenTrackResultsEventsAndVideosOfTheChosenDay() {
        List<Marker> parks = markers();
        // Before any query the map shows only the two parking markers, both of type 2.
        assertEquals("2 2", types());
        // assertSame requires the map to be centred on the first parking marker's own position
        // object, not just an equal point.
        assertSame(parks.get(0).getPosition(), bm.getMapStatus().target);
        assertEquals(10f, bm.getMapStatus().zoom, 0f);
        assertEquals(" \u6d59B67890 ", tap(parks.get(1)));

        // DatePicker months count from zero, so 10 is November and this asks for car 0 on
        // 2026-11-27.
        query(0, 2026, 10, 27);
        assertEquals("\u67e5\u8be2\u6210\u529f", ShadowToast.getTextOfLatestToast());
        // In overlay order these are markers of types 1, 5, 5, 0 and 3, then a 13-point track, so
        // markers() indexes the five markers from 0 to 4.
        assertEquals("1 5 5 0 3 L13", types());
        // Worked check: 478/13 ≈ 36.77 km/h shows as 36.8, and 36.77 km/h over 24 minutes (0.4 h)
        // ≈ 14.7 km, so average and distance agree.
        assertFigures("61", "36.8", "00\u65f624\u520600\u79d2", "14.7"); // segment 1: 08:00-08:24, speeds summing 478 over 13 points
        List<Marker> m = markers();
        // Marker 3 (type 0) carries the segment's start time and marker 4 (type 3) its end.
        assertEquals("  08:00:00 ", tap(m.get(3)));
        assertEquals("  08:24:00 ", tap(m.get(4)));
        assertTrue(tap(m.get(2)).contains("08:14:00 \n \u901f\u5ea6\uff1a47km/h"));

        View line2 = map.findViewById(R.id.line_2);
        // The loop waits out the thumbnail thread, then keeps clicking marker 0, the type-1
        // marker, until the list panel line_2 becomes visible.
        host.until(() -> {
            if (Host.busy(MapActivity.class)) return false; // get_img's thread still fetching thumbnails
            if (line2.getVisibility() == View.VISIBLE) return true;
            bm.clickMarker(markers().get(0)); // the video marker opens the list once its thumbnails are in
            return false;
        }, "video list");
        host.pump();
        ListView list = map.findViewById(R.id.list);
        View row = list.getChildAt(0);
        assertEquals(1, list.getCount());
        // The row's image must be the fetched thumbnail bitmap, which is 16 pixels wide.
        assertEquals(16, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());
        assertEquals("\u4e8b\u4ef6\u7c7b\u578b\uff1a\u6025\u5239\u8f66 \u89c6\u9891\u5927\u5c0f\uff1a8.6 MB \u53d1\u751f\u65f6\u95f4\uff1a2026-11-27 08:06:00", text(row, R.id.title, R.id.info, R.id.time));
        // peekNextStartedActivity reads the intent the row tap fired without consuming it.
        list.performItemClick(row, 0, 0);
        Intent video = shadowOf(Host.app()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " video/mp4 http://www.parking-service.example/files/video_1.mp4",
                video.getAction() + " " + video.getType() + " " + video.getDataString());

        click(R.id.btn_2); // the result panel again, then the second segment from its spinner
        child(Spinner.class).setSelection(1);
        host.pump();
        // Segment 2 has no type-1 marker because it has no video, and its track has 9 points.
        assertEquals("5 0 3 L9", types());
        // Worked check: 26.2 km/h over 16 minutes ≈ 6.99 km, shown as 7.0.
        assertFigures("50", "26.2", "00\u65f616\u520600\u79d2", "7.0");
        click(R.id.btn_3);
        assertEquals("\u8be5\u8def\u6bb5\u6ca1\u6709\u89c6\u9891\u4ea7\u751f\u3002\u3002\u3002", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queryCarriesTheChosenCarAndPaddedDateAndEachFailureGivesItsToast() throws Exception {
        // Car index 1 with month 10 asks for device 2 on 2026-11-28.
        query(1, 2026, 10, 28);
        // The chosen device id and the date, padded to two-digit month and day, are kept in
        // MyApplication.
        assertEquals("2 2026-11-28", MyApplication.getDid() + " " + MyApplication.getDate());
        // Worked check: 29.1 km/h over 12 minutes ≈ 5.82 km, shown as 5.8.
        assertFigures("55", "29.1", "00\u65f612\u520600\u79d2", "5.8"); // device 2's only trip that day
        // The next query must not start while the previous LoadingActivity thread is still
        // running.
        host.until(() -> !Host.busy(LoadingActivity.class), "the query's thread ends");

        // Month 0 is January, so the stored date becomes 2026-01-05 with a padded month and day.
        query(0, 2026, 0, 5);
        assertEquals("1 2026-01-05", MyApplication.getDid() + " " + MyApplication.getDate());
        assertEquals("\u4eca\u5929\u6ca1\u6709\u6570\u636e\u4ea7\u751f", ShadowToast.getTextOfLatestToast());
        // A day with no data leaves no overlays at all, not even the parking markers.
        assertEquals("", types());

        // This reaches the server's private device list by reflection; did() reads each entry's
        // id.
        java.lang.reflect.Field devices = server.AppServer.class.getDeclaredField("devices");
        devices.setAccessible(true); // the server forgets device 2 after the app has listed it
        ((List<?>) devices.get(host.server)).removeIf(d -> did(d).equals("2"));
        // Car 1 is still in the spinner, so the app sends the query and the server's refusal
        // becomes the toast.
        query(1, 2026, 10, 28);
        assertEquals("\u4e0d\u5b58\u5728\u8be5\u8bbe\u5907", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_1); // close the date panel: the result tab still has nothing to show
        // A failed query leaves no result, so btn_2 only repeats the choose-a-date toast.
        click(R.id.btn_2);
        assertEquals("\u8bf7\u5148\u9009\u62e9\u65f6\u95f4", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelsAndButtonStatesBeforeAndAfterAQuery() {
        // At start both panels are hidden and all three tab buttons are black.
        assertPanels(View.GONE, View.GONE, BLACK, BLACK, BLACK);
        for (int tab : new int[]{R.id.btn_2, R.id.btn_3}) {
            click(tab); // before any query: the date panel, with the choose-a-date toast
            assertEquals("\u8bf7\u5148\u9009\u62e9\u65f6\u95f4", ShadowToast.getTextOfLatestToast());
            assertPanels(View.VISIBLE, View.GONE, WHITE, BLACK, BLACK);
            // host.text() collects the visible screen text, and the date form lists the first
            // car's plate.
            assertTrue(host.text().contains("\u8f66\u724c\u53f7\uff1a\n\u6d59A12345\n\u65e5\u671f\uff1a"));
            click(R.id.btn_1);
            assertPanels(View.GONE, View.GONE, BLACK, BLACK, BLACK);
        }
        click(R.id.btn_1);
        click(R.id.btn_3); // the date panel stays a single one
        // Five children means reopening the form through btn_3 did not append a second copy to
        // line_1.
        assertEquals(5, line1.getChildCount());

        query(0, 2026, 10, 28);
        // A successful query swaps the result form into line_1 and highlights btn_2.
        assertPanels(View.VISIBLE, View.GONE, BLACK, WHITE, BLACK);
        assertTrue(host.text().contains("\u8def\u7a0b\uff1a\n\u7b2c\u4e00\u6bb5\u8def\u7a0b\n\u603b\u8def\u7a0b\uff1a"));
        // btn_3 cannot open the list until the thumbnails are in, so it is clicked again on each
        // poll.
        host.until(() -> {
            click(R.id.btn_3); // the video list once its thumbnails are in
            return map.findViewById(R.id.line_2).getVisibility() == View.VISIBLE;
        }, "video list");
        assertPanels(View.GONE, View.VISIBLE, BLACK, BLACK, WHITE);
        // A second btn_3 click closes the list panel and clears every highlight.
        click(R.id.btn_3);
        assertPanels(View.GONE, View.GONE, BLACK, BLACK, BLACK);
    }

    /** Opens the date panel, picks the car and, through the date picker, the day; submits and waits for the reply. */
    private void query(int car, int year, int month, int day) {
        while (line1.getVisibility() != View.VISIBLE || child(ImageButton.class) == null) click(R.id.btn_1);
        // Pumping after the selection lets the spinner's listener record the car before the date
        // is picked.
        child(Spinner.class).setSelection(car);
        host.pump();
        // The form's plain Button opens the DatePickerDialog that the next lines drive.
        child(Button.class).performClick();
        host.pump();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Clearing old toasts means the wait below can only be satisfied by this query's reply.
        ShadowToast.reset();
        child(ImageButton.class).performClick();
        // After a success toast the wait also needs the submit ImageButton gone, meaning the
        // result form has replaced the date form.
        host.until(() -> ShadowToast.getTextOfLatestToast() != null && !(host.front() instanceof LoadingActivity)
                && !MyApplication.isQuery_type() // LoadingActivity's toast, its flag read by MapActivity's timer
                && (!"\u67e5\u8be2\u6210\u529f".equals(ShadowToast.getTextOfLatestToast()) || child(ImageButton.class) == null), "query reply");
    }

    private void click(int id) {
        // pump() runs the work the click posted, so callers see its effect straight away.
        map.findViewById(id).performClick();
        host.pump();
    }

    private <T extends View> T child(Class<T> type) {
        // Matching is by exact class, so a subclass would be skipped. The first match is returned,
        // and null tells query() that the date form is not showing.
        for (int i = 0; i < line1.getChildCount(); i++)
            if (line1.getChildAt(i).getClass() == type) return type.cast(line1.getChildAt(i));
        return null;
    }

    private List<Marker> markers() {
        List<Marker> out = new ArrayList<>();
        // Markers keep the map's overlay order and tracks are skipped, which is what the indexes
        // in the tests rely on.
        for (Overlay o : bm.getOverlays()) if (o instanceof Marker) out.add((Marker) o);
        return out;
    }

    /** The overlays on the map: each marker's type, and L + the number of points of a track. */
    private String types() {
        StringBuilder out = new StringBuilder();
        for (Overlay o : bm.getOverlays())
            out.append(out.length() > 0 ? " " : "").append(o instanceof Marker
                    ? String.valueOf(((Marker) o).getExtraInfo().getInt("type")) : "L" + ((Polyline) o).getPoints().size());
        return out.toString();
    }

    private String tap(Marker marker) {
        bm.clickMarker(marker);
        InfoWindow window = bm.getInfoWindow();
        // The info window must sit on the tapped marker's own position object, and its view is a
        // TextView.
        assertSame(marker.getPosition(), window.getPosition());
        return ((TextView) window.getView()).getText().toString();
    }

    private void assertFigures(String fastest, String average, String duration, String distance) {
        // On failure the whole screen text is shown, so it is easy to see which figure differs.
        assertTrue(host.text(), host.text().contains("\u603b\u8def\u7a0b\uff1a" + distance + "km\n\u603b\u8017\u65f6:" + duration
                + "\n\u5e73\u5747\u901f\u5ea6\uff1a" + average + "km/h\n\u6700\u5feb\u901f\u5ea6\uff1a" + fastest + "km/h"));
    }

    private void assertPanels(int line_1, int line_2, int btn1, int btn2, int btn3) {
        // All five values are compared as one string, so a failure shows every panel and button
        // state at once.
        assertEquals(line_1 + " " + line_2 + " " + btn1 + " " + btn2 + " " + btn3, line1.getVisibility() + " "
                + map.findViewById(R.id.line_2).getVisibility() + " " + color(R.id.btn_1) + " " + color(R.id.btn_2) + " " + color(R.id.btn_3));
    }

    private int color(int id) {
        // Masking drops the alpha byte, so only the RGB colour is compared.
        return ((TextView) map.findViewById(id)).getCurrentTextColor() & 0xFFFFFF;
    }

    private static String text(View row, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) out.append(out.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        return out.toString();
    }

    private static String did(Object device) {
        try {
            java.lang.reflect.Field f = device.getClass().getDeclaredField("did");
            f.setAccessible(true);
            return (String) f.get(device);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the calling lambda needs no
            // checked-exception handling.
            throw new AssertionError(e);
        }
    }
}
