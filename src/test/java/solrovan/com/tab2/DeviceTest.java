/*
 * Drives the app end to end under Robolectric through Host, which runs the activity stack and main
 * looper and routes the app's HTTP through a local server. Each test logs a user in with
 * Data.login, launches, then polls with host.until until the home tab or another screen shows what
 * it expects. The helpers below build touch gestures, read the home tab's page dots and the list
 * adapters' star counts, and fill in the add-device form. serve() changes the server's data
 * directly, so a test can act as another client would between the app's own requests.
 */
package solrovan.com.tab2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.glomadrian.velocimeterlibrary.VelocimeterView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.igexin.sdk.PushManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import solrovan.com.tab2.Rili.LunarCalendar;
import solrovan.com.tab2.Rili.RiliActivity;
import solrovan.com.tab2.zxing.activity.CaptureActivity;

/** Logged-in start, home tab, add a device, scan, unbind, calendar. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Recreated before each test, and once more inside the first test to act as a second start of
     * the app.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        // The constructor resets MyApplication's statics, starts the server and points the JVM
        // proxy at it, so it must run before any login or launch.
        host = new Host();
    }

    @After
    public void tearDown() {
        // Ends every activity, cancels their Timer fields and stops the server, so nothing of this
        // test keeps running into the next one.
        host.stop();
    }

    @Test
    public void loggedInStartLoadsDataUploadsHistoryPostsPhoneOnceSavesAd() throws Exception {
        // The login is stored before launch, so the start takes the logged-in path.
        Data.login(Host.app(), 7, "13800000000", "true", "2026-12-01 10:00:00");
        // The start is expected to save the ad image here; the file's presence is one of the
        // waited-for conditions.
        final File ad = new File(Environment.getExternalStorageDirectory() + "/SOLROVAN/solrovan.jpg");
        host.launch();
        // The start's loads finish in no fixed order, so all of them are polled together;
        // typeZeroRows() reaching 0 means no hh_user row of type 0 is left.
        host.until(() -> home().contains("浙A12345") && MyApplication.getRankinfo().has("me_rank")
                && MyApplication.getIntent_msg().has("user") && typeZeroRows() == 0 && ad.isFile()
                && host.server.deviceInfos().size() == 1, "devices, profile, ranking, upload, ad, phone info");
        assertEquals("老王", MyApplication.getIntent_msg().getJSONObject("user").getString("us_alias"));
        // Index 1 of me_rank is the second ranked entry.
        assertEquals("浙B67890", MyApplication.getRankinfo().getJSONArray("me_rank").getJSONObject(1).getString("carno"));
        assertTrue(host.server.uploads().get(0).contains("13800000000"));
        // The phone info is posted with the logged-in uid as a string field.
        assertEquals("7", host.server.deviceInfos().get(0).get("uid"));
        assertTrue(Data.is_login(Host.app()));
        assertTrue(PushManager.getInstance().isInitialized());

        // Ends this Host and builds a new one, as if the process ended and the app was opened
        // again with the stored login.
        tearDown();
        host = new Host();
        host.launch();
        host.until(() -> home().contains("浙A12345") && !host.server.uploads().isEmpty(), "second start");
        // The second start posts no phone info, which is what "once" in the test name checks.
        assertTrue(host.server.deviceInfos().isEmpty());
    }

    @Test
    public void homeTabShowsDeviceAndSwipesToTheOther() {
        IndexActivity index = home(7, "13800000000", "浙A12345");
        String shown = host.text();
        // host.text() writes one view's text per line, so each label and its value are joined by a
        // newline.
        for (String s : new String[] {"您的称号\n驾驶达人", "更新时间\n2026-11-28", "设备号\n860000000000001"})
            assertTrue(shown, shown.contains(s));
        assertEquals(91, ((VelocimeterView) index.findViewById(R.id.velocimeter)).getValue());
        // Counts filled stars in rows 0 to 4: "01010" means rows 1 and 3 show one filled star
        // each.
        assertEquals("01010", stars(index.findViewById(R.id.list), 0, R.drawable.star));
        assertEquals("o-", dots(index, 2));

        // With two devices a fling either way shows the other one.
        swipe(-200, "浙B67890");
        assertEquals(72, ((VelocimeterView) index.findViewById(R.id.velocimeter)).getValue());
        assertEquals("21213", stars(index.findViewById(R.id.list), 0, R.drawable.star));
        assertEquals("-o", dots(index, 2));
        swipe(200, "浙A12345");
        assertEquals("o-", dots(index, 2));
    }

    @Test
    public void threeDevicesWrapAroundBothWays() throws Exception {
        // A third device is bound on the server before the app starts, so the home tab loads
        // three.
        serve("new_add_device.php", "uid=7&phone=13800000000&ser=860000000000004&carno=" + URLEncoder.encode("浙D13579", "UTF-8"));
        IndexActivity index = home(7, "13800000000", "浙A12345");
        assertEquals("o--", dots(index, 3));
        // A leftward fling steps back, wrapping from the first device to the last, whose dot is
        // the third.
        swipe(-200, "浙D13579");
        assertEquals("--o", dots(index, 3));
        // The third device has no data for today, so the home tab shows the no-data message.
        assertTrue(host.text().contains("今天没有数据产生！！！"));
        swipe(-200, "浙B67890");
        assertEquals("-o-", dots(index, 3));
        swipe(200, "浙D13579");
        swipe(200, "浙A12345");
        assertEquals("o--", dots(index, 3));
    }

    @Test
    public void addDeviceByTypingReloadsHome() {
        IndexActivity index = home(7, "13800000000", "浙A12345");
        swipe(-200, "浙B67890"); // the second device is shown when the reload comes
        AddDeiviceActivity add = openAdd(index);
        // The phone field is filled in from the login.
        assertEquals("13800000000", Host.text(add, R.id.edit_phone));
        String msg = add(add, "860000000000004", "浙D13579");
        assertTrue(msg, msg.contains("是否继续添加！！！"));
        // The negative button of the keep-adding prompt leaves the add screen; the home tab then
        // reloads its devices.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After the reload the first of three devices is shown, even though the second was in
        // front before.
        host.until(() -> host.screen() == index && "o--".equals(dots(index, 3)), "home with three devices");
        host.run(2000); // the reload's list animation is over: the next swipe is taken
        // A single fling, not swipe(), so exactly one step forward to the second dot is checked.
        fling(200);
        host.until(() -> "-o-".equals(dots(index, 3)), "the second dot");
        assertTrue(home(), home().contains("浙B67890"));
    }

    @Test
    public void addDeviceChecksFieldsAndShowsEachResult() {
        AddDeiviceActivity add = openAdd(home(7, "13800000000", "浙A12345"));
        // Both fields are invalid here (a 14-digit serial and a lowercase plate letter), so both
        // messages come back, each starting on its own line.
        assertEquals("\n设备号不正常\n车牌号不正常(如：浙A12345)", add(add, "86000000000000", "浙a12345"));
        assertEquals("该设备号不存在！！！", add(add, "860000000000009", "浙D13579"));
        assertEquals("该设备已经被绑定！！！", add(add, "860000000000003", "浙D13579"));
        assertTrue(add(add, "860000000000004", "浙D13579").contains("是否继续添加！！！"));
        // The positive button keeps the add screen open and clears the serial field.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("", Host.text(add, R.id.edit_ser));
        // The previous add brought the count to three, so a fourth device is refused.
        assertEquals("您已经绑定3台设备了!!!", add(add, "860000000000005", "浙E24680"));
    }

    @Test
    public void scanFillsSerialAndCancelledScanFails() throws Exception {
        AddDeiviceActivity add = openAdd(home(7, "13800000000", "浙A12345"));
        add.findViewById(R.id.btn_sweep).performClick();
        CaptureActivity capture = host.waitFor(CaptureActivity.class);
        // Registers a camera so the capture screen can open one when its surface is created.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SurfaceView view = (SurfaceView) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // Robolectric never creates the surface by itself; firing surfaceCreated makes the screen
        // open the camera. The callbacks are copied first because a callback may change the list
        // while it runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A frame the size of the preview, holding the QR code of the serial, is handed to the
        // preview callback as the camera would; the decoded text comes back to the add screen as
        // the result.
        shadowOf(camera).invokePreviewCallback(qr("860000000000004", size.width, size.height));
        host.waitFor(AddDeiviceActivity.class);
        assertEquals("860000000000004", Host.text(add, R.id.edit_ser));

        add.findViewById(R.id.btn_sweep).performClick();
        // Backing out of the scan returns without a result, which the add screen reports as a
        // failed scan.
        host.waitFor(CaptureActivity.class).onBackPressed();
        host.waitFor(AddDeiviceActivity.class);
        assertEquals("扫描失败", Host.text(add, R.id.text_msg));
    }

    @Test
    public void unbindShowsTheAnswerAndReloads() throws Exception {
        IndexActivity index = home(7, "13800000000", "浙A12345");
        // The first device is unbound on the server before the app asks, so the app's own unbind
        // request fails.
        serve("new_del_device.php", "carno=" + URLEncoder.encode("浙A12345", "UTF-8")); // unbound elsewhere meanwhile
        unbind(index, "确认解绑该浙A12345与设备的绑定？", "解绑失败！！！");
        // Even after the failure the home tab reloads and shows the one device left.
        host.until(() -> home().contains("浙B67890") && "o".equals(dots(index, 1)), "one device left");
        unbind(index, "确认解绑该浙B67890与设备的绑定？", "解绑成功！！！");
        host.until(() -> home().contains("未绑定设备 点击绑定"), "no device");
        // Tapping the empty home's text opens the add-device screen.
        view(index.getWindow().getDecorView(), "未绑定设备 点击绑定").performClick();
        host.waitFor(AddDeiviceActivity.class);
        host.launch(); // the app opened again: a home with no device to show
        host.until(() -> home().contains("未绑定设备 点击绑定"), "a new home with no device");
    }

    @Test
    public void calendarOpensThisMonthPagesAndLoadsTappedDay() {
        IndexActivity index = home(7, "13800000000", "浙A12345");
        index.findViewById(R.id.btn_rili).performClick();
        RiliActivity rili = host.waitFor(RiliActivity.class);
        ListView list = rili.findViewById(R.id.list_rili);
        assertEquals("浙A12345", Host.text(rili, R.id.carno));
        // The title shows the year and month in the form year-month.
        assertEquals("2026-12", Host.text(rili, R.id.txtTitleGregorian));
        // The pager counts months from January 1900: (2026 - 1900) * 12 + 11 = 1523 is December
        // 2026, with 11 as the 0-based month.
        assertEquals((2026 - 1900) * 12 + 11, ((android.support.v4.view.ViewPager) rili.findViewById(R.id.pager)).getCurrentItem());
        // The first three rows are average speed, duration and distance, joined by spaces.
        assertEquals("43.3km/h 00:27:00 19.5km", figures(list));
        // From row 3 on, rows are counted by their empty stars.
        assertEquals("01010", stars(list, 3, R.drawable.no_star));

        rili.findViewById(R.id.imgPreviousMonth).performClick();
        host.pump();
        assertEquals("2026-11", Host.text(rili, R.id.txtTitleGregorian));
        View pager = rili.findViewById(R.id.pager);
        // Month 10 is November (0-based). Days with data get a coloured background, a day without
        // stays transparent.
        assertNotEquals(Color.TRANSPARENT, color(cell(pager, 10, 27)));
        assertNotEquals(Color.TRANSPARENT, color(cell(pager, 10, 28)));
        assertEquals(Color.TRANSPARENT, color(cell(pager, 10, 26)));

        // A down and up at one point inside the cell, 20 ms apart, is taken as a tap.
        tap(cell(pager, 10, 27));
        host.until(() -> figures(list).startsWith("35.7km/h"), "day 27");
        assertEquals("35.7km/h 00:40:00 23.8km", figures(list));
        assertEquals("10121", stars(list, 3, R.drawable.no_star));
        tap(cell(pager, 10, 26));
        // A day without data shows dashes and no empty stars in any row.
        host.until(() -> figures(list).startsWith("- -"), "day 26");
        assertEquals("00000", stars(list, 3, R.drawable.no_star));
        tap(cell(pager, 10, 27)); // two days tapped before the first one's load is back
        tap(cell(pager, 10, 28));
        // Waits until the calendar is in front again and no thread is running loading-screen code.
        host.until(() -> host.front() == rili && !Host.busy(LoadingActivity.class), "both loads");
        host.run(500);
        MyApplication.setRili_type(true); // no poll is left to take another load's result
        host.run(500);
        // The flag set above is still true, so no late load reset it.
        assertTrue(MyApplication.isRili_type());

        rili.findViewById(R.id.imgNextMonth).performClick();
        host.pump();
        // The next-month arrow goes back to December.
        assertEquals("2026-12", Host.text(rili, R.id.txtTitleGregorian));
    }

    // ---- helpers ----

    private IndexActivity home(int uid, String phone, String shown) {
        // Logs in, launches and waits until the home text contains shown; that screen is returned
        // as the home tab.
        Data.login(Host.app(), uid, phone, "true", "2026-12-01 10:00:00");
        host.launch();
        host.until(() -> home().contains(shown), shown);
        return (IndexActivity) host.screen();
    }

    private String home() {
        // Another screen in front gives "", so checks on the home text fail instead of matching
        // that screen's text.
        return host.screen() instanceof IndexActivity ? host.text() : "";
    }

    /** A horizontal fling on the home tab; swiped again while the list's animation drops the swipe, as a user would. */
    private void swipe(float dx, String shown) {
        // At most 40 flings; after that the assertion fails rather than looping forever.
        for (int tries = 0; !home().contains(shown); tries++) {
            assertTrue("swipe to " + shown, tries < 40);
            fling(dx);
        }
    }

    private void fling(float dx) {
        Activity main = host.front();
        long t = SystemClock.uptimeMillis();
        // Down, move and up 20 ms apart at y 300; with dx -200 the finger goes from x 200 through
        // 100 to 0.
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200 + dx / 2, 300, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200 + dx, 300, 0));
        // Waits until MyApplication.isStart() reads false, then lets the app run 250 ms more.
        host.until(() -> !MyApplication.isStart(), "swipe taken");
        host.run(250);
    }

    /** The dots under the info bar: o = the one shown. */
    private static String dots(IndexActivity index, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 1; i <= n; i++) {
            android.widget.ImageView dot = ReflectionHelpers.getField(index, "imageView_" + i);
            // Each dot is read by reflection from imageView_1 to imageView_n: 'o' when made from
            // tab_2, '-' otherwise, '?' when the field is null.
            s.append(dot == null ? '?' : shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.tab_2 ? 'o' : '-');
        }
        return s.toString();
    }

    /** How many of each row's five stars show that drawable. */
    private static String stars(ListView list, int first, int drawable) {
        StringBuilder s = new StringBuilder();
        for (int i = first; i < first + 5; i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            int n = 0;
            // Compares each star_1 to star_5 entry with the drawable id; a missing entry is null
            // and is not counted. One digit per row.
            for (int j = 1; j <= 5; j++) if (Integer.valueOf(drawable).equals(row.get("star_" + j))) n++;
            s.append(n);
        }
        return s.toString();
    }

    private static String figures(ListView list) {
        StringBuilder s = new StringBuilder();
        // Joins the content of rows 0 to 2 with single spaces.
        for (int i = 0; i < 3; i++) s.append(i > 0 ? " " : "").append(((Map<?, ?>) list.getAdapter().getItem(i)).get("content"));
        return s.toString().trim();
    }


    private AddDeiviceActivity openAdd(IndexActivity index) {
        // Menu item 0 opens the add screen; unbind() uses item 1.
        index.findViewById(R.id.btn_muen).performClick();
        ((ListView) index.findViewById(R.id.list_muen)).performItemClick(null, 0, 0);
        return host.waitFor(AddDeiviceActivity.class);
    }

    /** Types serial and plate, taps add; the message or dialog that comes back. */
    private String add(AddDeiviceActivity add, String ser, String carno) {
        ((TextView) add.findViewById(R.id.edit_ser)).setText(ser);
        ((TextView) add.findViewById(R.id.edit_carno)).setText(carno);
        add.findViewById(R.id.btn_add).performClick();
        // Waits until the add screen is in front again and shows either a message or a dialog.
        host.until(() -> host.front() == add && (Host.text(add, R.id.text_msg).length() > 0 || dialog() != null), "add result");
        // A showing dialog is returned before the message text.
        return dialog() != null ? shadowOf(dialog()).getMessage().toString() : Host.text(add, R.id.text_msg);
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so an old dialog is not read twice.
        return d != null && d.isShowing() ? d : null;
    }

    private void unbind(IndexActivity index, String confirm, String answer) {
        index.findViewById(R.id.btn_muen).performClick();
        ((ListView) index.findViewById(R.id.list_muen)).performItemClick(null, 1, 1);
        assertEquals(confirm, shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The answer dialog shows over the loading screen.
        host.until(() -> host.front() instanceof LoadingActivity && dialog() != null
                && answer.equals(shadowOf(dialog()).getMessage().toString()), answer);
        // The positive button follows a successful unbind and the negative one a failed one;
        // either way the home tab reloads.
        dialog().getButton(answer.equals("解绑成功！！！") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    private String serve(String script, String form) throws Exception {
        // Calls the server's script with the form as its query. Proxy.NO_PROXY goes straight to
        // the port instead of through the proxy settings Host sets. The body is read as UTF-8.
        URL url = new URL("http://127.0.0.1:" + host.server.port() + "/app/" + script + "?" + form);
        HttpURLConnection c = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static int typeZeroRows() {
        Cursor c = Host.app().openOrCreateDatabase("HHkc", 0, null).rawQuery("select count(*) from hh_user where type = ?", new String[] {"0"});
        // count(*) always yields exactly one row.
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** A camera frame (NV21) showing the QR code of text: luma 0/255, chroma 128. */
    private static byte[] qr(String text, int w, int h) throws Exception {
        // An h by h code, so it fits the frame's height.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, h, h);
        // NV21 is w*h luma bytes plus w*h/2 chroma; for 640 by 480 that is 307200 + 153600 =
        // 460800.
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) frame[y * w + x] = (byte) (x < h && m.get(x, y) ? 0 : 255);
        return frame;
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static int color(View cell) {
        // The background's current state drawable is expected to be a plain colour.
        return ((ColorDrawable) cell.getBackground().getCurrent()).getColor();
    }

    /** The day cell of that month (0-based) and day. */
    private static View cell(View v, int month, int day) {
        // Day cells carry their LunarCalendar as the tag. The month is checked as well as the day
        // because the pager may hold cells of neighbouring months.
        if (v.getTag() instanceof LunarCalendar) {
            LunarCalendar lc = (LunarCalendar) v.getTag();
            if (lc.getGregorianDate(Calendar.MONTH) == month && lc.getGregorianDate(Calendar.DAY_OF_MONTH) == day) return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = cell(((ViewGroup) v).getChildAt(i), month, day);
            if (found != null) return found;
        }
        return null;
    }

    private static View view(View v, String text) {
        // Matches the whole text exactly; the first match in depth-first order is returned.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = view(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
