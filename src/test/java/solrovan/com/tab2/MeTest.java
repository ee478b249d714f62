/*
 * Exercises the Me tab and the screens its list opens (ranking, guide and password), plus the
 * profile editor behind the header, all through Host under Robolectric. start() logs in, launches
 * the app and waits until MyApplication holds both the profile and the ranking JSON. tab() then
 * switches the tab host, and me() combines the two for tab 3. row() taps a list row and waits for
 * the screen it opens, dialog() waits for a showing alert, and rows() and image() read what lists
 * and image views display, using drawable resource ids. Some tests talk to the server directly,
 * through Post.dopost or host.server, to check or change its state behind the app.
 */
package solrovan.com.tab2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import solrovan.com.tab2.Me.GuideActivity;
import solrovan.com.tab2.Me.InformationActivity;
import solrovan.com.tab2.Me.PasswordActivity;
import solrovan.com.tab2.Me.RankingActivity;

/** Me tab, profile, password, ranking, guide. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // Each test builds its own Host, and tearDown stops it.
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** A logged-in start, its profile and ranking loaded. */
    static void start(Host host) {
        Data.login(Host.app(), 7, "13800000000", "true", "2026-12-01 10:00:00");
        host.launch();
        // Both keys must be present before any test looks at the Me screen or the ranking.
        host.until(() -> MyApplication.getIntent_msg().has("user") && MyApplication.getRankinfo().has("me_rank"),
                "profile and ranking");
    }

    /** The user's tap on a tab once the start's loading screen has closed. */
    static void tab(Host host, int tab) {
        // Tabs exist only once the start's loading screen has given way to MainActivity.
        host.until(() -> host.front() instanceof MainActivity, "the tabs");
        ((TabActivity) host.front()).getTabHost().setCurrentTab(tab);
        host.pump();
    }

    private MeActivity me() {
        start(host);
        tab(host, 3);
        return host.waitFor(MeActivity.class);
    }

    private <T extends Activity> T row(MeActivity me, int row, Class<T> screen) {
        // The shadow performs the item click on the row by position, then waitFor returns the
        // screen that click opened.
        shadowOf((ListView) me.findViewById(R.id.me_list)).performItemClick(row);
        return host.waitFor(screen);
    }

    static AlertDialog dialog(Host host) {
        // The wait needs a dialog that is showing, not just the last one created, which may
        // already be dismissed.
        host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
        return ShadowAlertDialog.getLatestAlertDialog();
    }


    private static int image(Activity a, int id) {
        // The result is the resource id the displayed drawable was inflated from, so tests compare
        // against R.drawable constants.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** What each row of a list shows, rendered by its adapter. */
    private static String rows(Activity a, int id) {
        ListView list = (ListView) a.findViewById(id);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A fresh view is built for every position with no convertView, so the count covers
            // all rows, not just those on screen.
            android.view.ViewGroup row = (android.view.ViewGroup) list.getAdapter().getView(i, null, list);
            for (int j = 0; j < row.getChildCount(); j++) {
                // Each TextView adds its text and a space. Every other child is cast to ImageView
                // and adds a marker only when it shows the female drawable. Each row ends with a
                // bar.
                if (row.getChildAt(j) instanceof TextView) out.append(((TextView) row.getChildAt(j)).getText()).append(' ');
                else out.append(shadowOf(((ImageView) row.getChildAt(j)).getDrawable()).getCreatedFromResId() == R.drawable.female ? "女 " : "");
            }
            out.append('|');
        }
        return out.toString();
    }

    static void click(Host host, int button) {
        dialog(host).getButton(button).performClick();
        host.pump();
    }

    @Test
    public void meTabShowsTheProfileAndEachRowOpensItsScreen() {
        MeActivity me = me();
        assertEquals("老王", Host.text(me, R.id.text_nickname));
        assertEquals(R.drawable.man, image(me, R.id.img_man));
        Class<?>[] screens = {RankingActivity.class, GuideActivity.class, PasswordActivity.class};
        // Rows 0, 1 and 2 open the ranking, guide and password screens, and back returns to
        // MeActivity each time.
        for (int i = 0; i < 3; i++) {
            row(me, i, screens[i].asSubclass(Activity.class)).findViewById(R.id.back).performClick();
            host.waitFor(MeActivity.class);
        }
    }

    @Test
    public void profileEditIsSavedRefetchedAndShownOnTheMeHeader() {
        MeActivity me = me();
        me.findViewById(R.id.re_me).performClick();
        InformationActivity info = host.waitFor(InformationActivity.class);
        assertEquals("1985-06-15", Host.text(info, R.id.edit_me_birthday));
        info.findViewById(R.id.back).performClick();   // a first look, then the edit
        // Leaving the editor starts a header refresh, and the test waits for it to clear the
        // infor_type flag before reopening.
        host.until(() -> !MyApplication.isInfor_type(), "the header refresh");
        me.findViewById(R.id.re_me).performClick();
        info = host.waitFor(InformationActivity.class);
        assertEquals("laowang@example.com", Host.text(info, R.id.edit_me_email));
        assertEquals("10001", Host.text(info, R.id.edit_me_qq));
        // img_modify makes the fields editable before they are changed.
        info.findViewById(R.id.img_modify).performClick();
        ((EditText) info.findViewById(R.id.edit_me_title)).setText("一二三四五六七八九十");
        ((EditText) info.findViewById(R.id.edit_me_qq)).setText("123456");
        ((EditText) info.findViewById(R.id.edit_me_email)).setText("wang@example.com");
        ((RadioButton) info.findViewById(R.id.radio_sex_0)).setChecked(true);
        info.findViewById(R.id.img_determine).performClick();
        host.waitFor(LoadingActivity.class);
        // The save goes through LoadingActivity, which reports the result in an alert.
        assertEquals("修改成功！！！", shadowOf(dialog(host)).getMessage());
        click(host, DialogInterface.BUTTON_POSITIVE);
        InformationActivity shown = host.waitFor(InformationActivity.class);
        // The editor reopens with the profile fetched again from the server, so the wait is for
        // the new QQ value to appear.
        host.until(() -> "123456".equals(Host.text(shown, R.id.edit_me_qq)), "the refetched profile");
        assertEquals("一二三四五六七八九十", Host.text(shown, R.id.edit_me_title));
        assertEquals("wang@example.com", Host.text(shown, R.id.edit_me_email));
        assertTrue(((RadioButton) shown.findViewById(R.id.radio_sex_0)).isChecked());
        shown.findViewById(R.id.back).performClick();
        host.waitFor(MeActivity.class);
        host.until(() -> Host.text(me, R.id.text_nickname).equals("一二三四五六七八九十"), "the new nickname on the header");
        // Choosing radio_sex_0 makes the header show the female drawable.
        assertEquals(R.drawable.female, image(me, R.id.img_man));
    }

    @Test
    public void headerTappedTwiceLeavesNoPollBehind() {
        MeActivity me = me();
        // Both taps land before the first screen opens, so two InformationActivity screens are
        // stacked.
        me.findViewById(R.id.re_me).performClick(); // two taps before the screen opens
        me.findViewById(R.id.re_me).performClick();
        host.waitFor(InformationActivity.class).findViewById(R.id.back).performClick();
        host.until(() -> !MyApplication.isInfor_type(), "the header refresh");
        host.waitFor(InformationActivity.class).findViewById(R.id.back).performClick();
        // The clock runs on 500 ms so that any leftover poll would get its chance to clear the
        // flag.
        host.run(500);
        assertTrue(MyApplication.isInfor_type()); // no poll is left behind to take it
    }

    @Test
    public void profileChecksStopTheSave() {
        MeActivity me = me();
        me.findViewById(R.id.re_me).performClick();
        InformationActivity info = host.waitFor(InformationActivity.class);
        info.findViewById(R.id.img_modify).performClick();
        ((EditText) info.findViewById(R.id.edit_me_title)).setText("一二三四五六七八九十一");
        ((EditText) info.findViewById(R.id.edit_me_email)).setText("wang@example");
        ((EditText) info.findViewById(R.id.edit_me_qq)).setText("12a45");
        info.findViewById(R.id.img_determine).performClick();
        host.run(300);
        // Every failed check appends its own message after a newline, in the order nickname,
        // email, QQ, and the save does not proceed.
        assertEquals("\n昵称过长\n邮箱格式不对\nqq号格式不对", Host.text(info, R.id.text_err));
        assertTrue(host.screen() instanceof InformationActivity);
        info.findViewById(R.id.back).performClick();
        host.until(() -> !MyApplication.isInfor_type(), "the header refresh");   // no poll left for the next test
    }

    private void password(PasswordActivity pw, String old, String neu, String again) {
        ((EditText) pw.findViewById(R.id.edit_old_password)).setText(old);
        ((EditText) pw.findViewById(R.id.edit_new_password)).setText(neu);
        ((EditText) pw.findViewById(R.id.edit_renew_password)).setText(again);
        // img_modify submits the three fields, and pumping lets the local checks write text_error.
        pw.findViewById(R.id.img_modify).performClick();
        host.pump();
    }

    @Test
    public void passwordChangeWorksAndTheNewPasswordLogsIn() {
        PasswordActivity pw = row(me(), 2, PasswordActivity.class);
        password(pw, "123456", "abcdef", "abcdef");
        assertEquals("修改成功！！！", shadowOf(dialog(host)).getMessage());
        click(host, DialogInterface.BUTTON_POSITIVE);
        host.waitFor(MeActivity.class);
        // Logging in straight against the server with the new password proves the change reached
        // it, not just the app.
        String login = Post.dopost(MyApplication.getUrl() + "if_login.php", Arrays.asList(
                new BasicNameValuePair("username", "13800000000"), new BasicNameValuePair("password", "abcdef")));
        assertTrue(login, login.contains("\"type\":true"));
    }

    @Test
    public void passwordChecksAndRefusals() {
        MeActivity me = me();
        PasswordActivity pw = row(me, 2, PasswordActivity.class);
        // Each case is old, new, repeat and expected errors. Empty input fails two checks at once,
        // and three characters is too short.
        String[][] cases = {{"", "", "", "\n密码不能为空\n密码忒短"}, {"123456", "abc", "abc", "\n密码忒短"},
                {"123456", "123456", "123456", "\n新旧密码不能一样"}, {"123456", "abcdef", "abcdeg", "\n二次输入密码不正确"}};
        for (String[] c : cases) {
            password(pw, c[0], c[1], c[2]);
            assertEquals(c[3], Host.text(pw, R.id.text_error));
            assertTrue(host.screen() instanceof PasswordActivity);
        }
        password(pw, "111111", "abcdef", "abcdef");   // wrong old password
        // The wrong old password is only caught by the server, so the message arrives later and
        // the test waits for it.
        host.waitFor(PasswordActivity.class);
        host.until(() -> Host.text(pw, R.id.text_error).equals("\n旧密码不正确"), "the old password message");
        // The server refuses this new password, so a failure dialog appears.
        password(pw, "123456", "abc-def", "abc-def");  // the server refuses it
        assertEquals("修改失败！！！", shadowOf(dialog(host)).getMessage());
        click(host, DialogInterface.BUTTON_NEGATIVE);
        host.waitFor(MeActivity.class);
        // After the refusal the server still holds the old password.
        assertEquals("123456", host.server.passwordOf("13800000000"));
    }

    @Test
    public void rankingShowsOwnRowsAndTopTenAndRefreshReloads() throws Exception {
        RankingActivity ranking = row(me(), 0, RankingActivity.class);
        // Own rows show title, rank, score and plate, one per bound device.
        assertEquals("驾驶达人 第1名 91分 浙A12345 |合格司机 第2名 72分 浙B67890 |", rows(ranking, R.id.list_rank));
        // The third top entry is female, so rows() adds its marker before the score.
        assertEquals("91分 860000000000001 |72分 860000000000002 |女 65分 860000000000003 |58分 860000000000005 |",
                rows(ranking, R.id.list_rank_top));
        // another phone binds a device that has no score yet
        Post.dopost(MyApplication.getUrl() + "new_add_device.php", Arrays.asList(new BasicNameValuePair("uid", "7"),
                new BasicNameValuePair("phone", "13800000000"), new BasicNameValuePair("ser", "860000000000004"),
                new BasicNameValuePair("carno", "浙D13579")));
        // Refresh opens a new RankingActivity rather than updating the old one, so the wait
        // compares instances.
        ranking.findViewById(R.id.img_refresh).performClick();
        host.until(() -> host.screen() instanceof RankingActivity && host.screen() != ranking, "a new ranking");
        Activity fresh = host.screen();
        // The newly bound device has no score and is listed last, with no rank.
        assertTrue(rows(fresh, R.id.list_rank).endsWith("浙B67890 | 浙D13579暂无排名   |"));

        JSONArray top = new JSONArray(); // a top list longer than the ten badges
        for (int i = 0; i < 11; i++)
            top.put(new JSONObject().put("face", "男").put("score", 90 - i).put("serialnumber", "86000000000001" + i));
        // Replacing the ranking JSON in MyApplication directly means the reopened screen renders
        // this list without asking the server.
        MyApplication.setRankinfo(new JSONObject().put("me_rank", new JSONArray()).put("top_rank", top));
        fresh.findViewById(R.id.back).performClick();
        ListView list = row(host.waitFor(MeActivity.class), 0, RankingActivity.class).findViewById(R.id.list_rank_top);
        // All 11 entries reach the adapter even though there are only ten badges.
        assertEquals(11, list.getAdapter().getCount());
    }

    @Test
    public void guideOpensOneSectionAtATimeWithItsPicture() {
        GuideActivity guide = row(me(), 1, GuideActivity.class);
        int[] titles = {R.id.text_wg, R.id.text_gn, R.id.text_3G, R.id.text_cpcs, R.id.text_zysx, R.id.text_cjwt, R.id.text_kf};
        int[] sections = {R.id.re_wg, R.id.re_gn, R.id.re_3G, R.id.re_cpcs, R.id.re_zysx, R.id.re_cjwt, R.id.re_kf};
        int[] pictures = {R.id.img_wg, R.id.img_gn, R.id.img_3G, R.id.img_cpcs, R.id.img_zysx, R.id.img_cjwt, R.id.img_kf};
        for (int tap = 0; tap <= 7; tap++) {
            // Taps 0 to 6 open each section in turn, and tap 7 taps the seventh title again.
            guide.findViewById(titles[Math.min(tap, 6)]).performClick();   // the last tap closes the open one
            for (int i = 0; i < 7; i++) {
                // Exactly one section, the one just tapped, is visible and has a loaded picture;
                // after tap 7 none does.
                boolean shown = tap == i;
                assertEquals(shown, guide.findViewById(sections[i]).getVisibility() == android.view.View.VISIBLE);
                android.graphics.drawable.Drawable picture = ((ImageView) guide.findViewById(pictures[i])).getDrawable();
                // Hidden sections still hold a BitmapDrawable, but with no bitmap loaded.
                assertEquals(shown, ((android.graphics.drawable.BitmapDrawable) picture).getBitmap() != null);
            }
        }
    }
}
