/*
 * Tests the version-update prompt shown at start and the activities tab's banner carousel, using
 * MeTest's start, tab, dialog and click helpers on a fresh Host per test. The newest version is
 * set on the server before start, so the start shows updateActivity, whose buttons either open the
 * download URL or close it. events() opens the activities tab and waits until the first banner is
 * shown. shows() compares the shown bitmap's pixels with the file the server serves, and swipe()
 * flings across the tab screen until a given banner appears.
 */
package solrovan.com.tab2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solrovan.com.tab2.activity.EventActivity;
import solrovan.com.tab2.update.updateActivity;

/** Version update, activities tab. */
@RunWith(RobolectricTestRunner.class)
public class EventAndUpdateTest {
    /**
     * A new Host per test resets the app's static state and gives a new server.
     */
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        // Stops the activities, their timers and the server.
        host.stop();
    }

    @Test
    public void newerVersionOffersTheUpdateThatOpensItsUrl() {
        // A version above the app's, so the start shows the update screen.
        host.server.setNewestVersion("1.1");
        MeTest.start(host);
        host.waitFor(updateActivity.class);
        // The dialog's title carries the version the server reported.
        assertEquals("发现新版本 1.1", shadowOf(MeTest.dialog(host)).getTitle());
        MeTest.click(host, DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(Host.app()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The positive button opens the server's update file with a view intent.
        assertTrue(view.getDataString(), view.getDataString().endsWith("/files/update.apk"));
        // After either button the update screen closes and the home tab comes to the front.
        host.waitFor(IndexActivity.class);
    }

    @Test
    public void laterClosesTheUpdate() {
        host.server.setNewestVersion("2.0");
        MeTest.start(host);
        host.waitFor(updateActivity.class);
        MeTest.click(host, DialogInterface.BUTTON_NEGATIVE);
        host.waitFor(IndexActivity.class);
        // The later button starts no view intent.
        assertFalse(Intent.ACTION_VIEW.equals(shadowOf(Host.app()).peekNextStartedActivity().getAction()));
    }

    /** The activities tab once its loading screen has fetched and saved the banners. */
    private EventActivity events() {
        MeTest.start(host);
        MeTest.tab(host, 2);
        // Banners are fetched and saved first, so this waits for the first one to be shown, not
        // just for the tab to open.
        host.until(() -> host.screen() instanceof EventActivity && shows((EventActivity) host.screen(), "banner_1.png"),
                "the first banner");
        return (EventActivity) host.screen();
    }

    /** Whether the banner shown is the image the server serves under that name. */
    private static boolean shows(EventActivity event, String file) {
        Drawable shown = event.findViewById(R.id.activity_img).getBackground();
        return shown instanceof BitmapDrawable
                && ((BitmapDrawable) shown).getBitmap().sameAs(BitmapFactory.decodeFile("stubs/server/files/" + file));
    }

    /** A horizontal swipe of dx pixels across the tabs' screen, until the banner shown is that file. */
    private void swipe(EventActivity event, int dx, String file) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up 20 ms apart at y 300, starting at x 400 and moving dx.
        host.front().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        host.front().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400 + dx / 2, 300, 0));
        host.front().dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 400 + dx, 300, 0));
        // The banner changes only after the swipe is handled, so this polls for it.
        host.until(() -> shows(event, file), file + " after the swipe");
    }

    @Test
    public void activitiesLoadOnWifiShowAndOpenTheBannerLink() {
        EventActivity event = events();
        View link = event.findViewById(R.id.iv_start_weibo);
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        Intent view = shadowOf(Host.app()).peekNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.parking-service.example/", view.getDataString());
        event.findViewById(R.id.img_btn_right).performClick();
        assertTrue(shows(event, "banner_2.png"));
        assertEquals(View.GONE, link.getVisibility());   // the second banner has no link
    }

    @Test
    public void arrowsAndSwipesStepThroughTheBanners() {
        EventActivity event = events();
        View left = event.findViewById(R.id.img_btn_left), right = event.findViewById(R.id.img_btn_right);
        // On the first banner only the right arrow shows.
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        // A leftward swipe moves to the second and last banner, which hides the right arrow.
        swipe(event, -300, "banner_2.png");
        assertEquals(View.VISIBLE, left.getVisibility());
        assertEquals(View.GONE, right.getVisibility());
        left.performClick();
        assertTrue(shows(event, "banner_1.png"));
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
        right.performClick();
        // After the right arrow is clicked, a rightward swipe goes back to the first banner.
        swipe(event, 300, "banner_1.png");
        assertEquals(View.GONE, left.getVisibility());
        assertEquals(View.VISIBLE, right.getVisibility());
    }
}
