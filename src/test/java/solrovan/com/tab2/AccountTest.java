/*
 * Robolectric tests of the account flow, run against the server held by Host: start-up, login,
 * password reset, registration, logout, the offline loading screen and the Data record store.
 * setUp installs a default ProxySelector that counts each request by the last segment of its URL
 * path, so tests can check how often a script was called. tearDown restores the previous selector
 * and stops the host. Tests drive screens by typing into fields and clicking views and dialog
 * buttons, then wait on host conditions before asserting.
 */
package solrovan.com.tab2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import solrovan.com.tab2.Reg.LoginActivity;
import solrovan.com.tab2.Reg.RegActivity;

/** Start, log in, forgotten password, register, log out, loading screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Host host;
    private ProxySelector proxies;
    /**
     * A concurrent map, because the selector is called from whichever thread opens a connection,
     * not only from the test thread.
     */
    private final Map<String, Integer> requests = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() { // counts the app's requests by script
            public List<Proxy> select(URI uri) {
                // For a path ending in /api/userinfo.php the key is userinfo.php; the query string
                // is not part of getPath, so it never splits the count.
                requests.merge(uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1), 1, Integer::sum);
                // Delegating to the saved selector leaves routing unchanged; the override only
                // counts.
                return proxies.select(uri);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
                proxies.connectFailed(uri, sa, e);
            }
        });
    }

    @After
    public void tearDown() {
        // Restoring the selector keeps the counter from affecting tests that run later in the same
        // JVM.
        ProxySelector.setDefault(proxies);
        host.stop();
    }

    private int requests(String script) {
        // A script never requested counts as 0.
        return requests.getOrDefault(script, 0);
    }


    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private LoginActivity logIn(String name, String password) {
        LoginActivity login = host.waitFor(LoginActivity.class);
        type(login, R.id.edit_loginname, name);
        type(login, R.id.edit_password, password);
        login.findViewById(R.id.login).performClick();
        // The host is pumped after the click, so the returned activity already shows any local
        // error text for the caller to read.
        host.pump();
        return login;
    }

    private AlertDialog dialog(final String message) {
        // Waits until the newest AlertDialog is showing this exact message, then returns it so the
        // caller can press its buttons.
        host.until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        }, "dialog " + message);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The tabs in front, the profile loaded once: no request keeps going after the test. */
    private void assertTabsWithProfileFetchedOnce() {
        host.waitFor(IndexActivity.class);
        assertEquals(4, ((TabActivity) host.front()).getTabHost().getTabWidget().getChildCount());
        // After the profile arrives, one more second must pass with exactly one userinfo.php
        // request, so a loaded profile is not fetched again.
        host.until(() -> MyApplication.getIntent_msg().has("user"), "profile");
        host.run(1000);
        assertEquals(1, requests("userinfo.php"));
    }

    /** Registration up to the SMS code, read as the user reads it; returns the code. */
    private String regWithCode(RegActivity reg, String phone, String password) {
        type(reg, R.id.edit_loginname, phone);
        type(reg, R.id.edit_password, password);
        type(reg, R.id.edit_repassword, password);
        reg.findViewById(R.id.click_yzm).performClick();
        // Tapping click_yzm brings up a confirmation dialog; its positive button sends the code
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits both for a code on the server and for Host.busy to clear for RegActivity, so the
        // reply has been handled before the code is typed.
        host.until(() -> host.server.lastSmsCode(phone) != null && !Host.busy(RegActivity.class), "the code's reply");
        return host.server.lastSmsCode(phone);
    }

    private RegActivity openReg() {
        host.launch();
        host.waitFor(LoginActivity.class).findViewById(R.id.reg).performClick();
        return host.waitFor(RegActivity.class);
    }

    @Test
    public void startLoggedOutShowsLoginWithLastUserOfHistory() {
        // The later record is the logout of 13800000000, and that user, not the earlier login,
        // fills the name field.
        Data.login(Host.app(), 8, "13900000000", "false", "2026-12-01 10:00:00");
        Data.out(Host.app(), 7, "13800000000", "false", "2026-12-02 10:00:00");
        host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class);
        assertEquals("13800000000", ((EditText) login.findViewById(R.id.edit_loginname)).getText().toString());
    }

    @Test
    public void loginReachesTheTabs() {
        host.launch();
        logIn("13800000000", "123456");
        assertTabsWithProfileFetchedOnce();
        assertTrue(Data.is_login(Host.app()));
    }

    @Test
    public void wrongPasswordShowsTheErrorDialog() {
        host.launch();
        // The server holds 123456 for this account, so 654321 is refused.
        logIn("13800000000", "654321");
        dialog("账号或者密码错误！！！").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.waitFor(LoginActivity.class);
        host.run(500);
        // The refused login made one if_login.php request and no profile request, and left nobody
        // logged in.
        assertEquals(1, requests("if_login.php"));
        assertEquals(0, requests("userinfo.php"));
        assertFalse(Data.is_login(Host.app()));
    }

    @Test
    public void forgottenPasswordIsSentAndCountsDown() {
        host.launch();
        final LoginActivity login = host.waitFor(LoginActivity.class);
        type(login, R.id.edit_loginname, "13800000000");
        login.findViewById(R.id.forget_password).performClick();
        // In the reset dialog it is the negative button that sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog("发送成功！");
        // A successful reset leaves the server with a different password.
        assertNotEquals("123456", host.server.passwordOf("13800000000"));
        // The pattern accepts "5" plus one digit, so it matches while 50 to 59 seconds remain.
        host.until(() -> Host.text(login, R.id.forget_password).matches("5\\d秒后重新获取"), "countdown");
        String shown = Host.text(login, R.id.forget_password);
        login.findViewById(R.id.forget_password).performClick(); // a tap during the countdown leaves it running
        host.until(() -> !Host.text(login, R.id.forget_password).equals(shown), "the countdown going on");

        host.launch(); // a new login screen: no such account
        LoginActivity other = host.waitFor(LoginActivity.class);
        type(other, R.id.edit_loginname, "13700000000");
        other.findViewById(R.id.forget_password).performClick();
        AlertDialog dismissed = ShadowAlertDialog.getLatestAlertDialog();
        // cancel acts like the back key. The next tap must then build a new dialog, which
        // assertNotSame checks.
        dismissed.cancel(); // the back key: the next tap asks again
        host.pump();
        other.findViewById(R.id.forget_password).performClick();
        assertNotSame(dismissed, ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog("账号不存在！");
    }

    @Test
    public void registrationWithTheSmsCodeLogsIn() {
        RegActivity reg = openReg();
        type(reg, R.id.edit_yzm, regWithCode(reg, "13700000000", "abc123"));
        reg.findViewById(R.id.sub_reg).performClick();
        dialog("注册成功").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTabsWithProfileFetchedOnce();
        assertEquals("abc123", host.server.passwordOf("13700000000"));
        // The new account's uid is 9, the one the server assigned, and it is now in the app's user
        // object.
        assertEquals("9", MyApplication.getUser_2().optString("uid"));
    }

    @Test
    public void registrationRefusesMismatchWrongCodeAndTakenNumber() {
        RegActivity reg = openReg();
        type(reg, R.id.edit_loginname, "13700000000");
        type(reg, R.id.edit_password, "abc123");
        type(reg, R.id.edit_repassword, "abc124");
        reg.findViewById(R.id.sub_reg).performClick();
        assertEquals("二次密码不一样!", Host.text(reg, R.id.login_err));

        String code = regWithCode(reg, "13800000000", "abc123");
        // Picks a code that is certain to differ from the one the server sent.
        type(reg, R.id.edit_yzm, code.equals("111111") ? "222222" : "111111");
        reg.findViewById(R.id.sub_reg).performClick();
        assertEquals("验证码不正确！", Host.text(reg, R.id.login_err));
        type(reg, R.id.edit_yzm, code);
        reg.findViewById(R.id.sub_reg).performClick();
        dialog("用户名已经存在");
        // Exactly one runReg.php request: the mismatch and the wrong code were refused without
        // reaching the server.
        assertEquals(1, requests("runReg.php"));
        // The taken number keeps its original password.
        assertEquals("123456", host.server.passwordOf("13800000000"));
    }

    @Test
    public void loginAndRegistrationFieldChecks() {
        host.launch();
        // Each row holds a name, a password and the expected error text.
        String[][] login = {{"", "123456", "用户名不能为空"}, {"13800000000", "", "密码不能为空"},
                {"1380000000", "123456", "用户名不符合格式"}, {"12800000000", "123456", "用户名不符合格式"},
                {"13800000000", "12345", "密码不符合格式"}, {"13800000000", "123 456", "密码不符合格式"}};
        for (String[] c : login) {
            assertEquals(c[2], Host.text(logIn(c[0], c[1]), R.id.login_err).trim());
        }
        // Every case is refused on the device, so no login request was made.
        assertEquals(0, requests("if_login.php"));

        host.front().findViewById(R.id.reg).performClick();
        RegActivity reg = host.waitFor(RegActivity.class);
        String[][] regs = {{"", "abc123", "用户名不能为空!"}, {"13700000000", "", "密码不能为空!"},
                {"12700000000", "abc123", "用户名不符合格式!"}, {"15400000000", "abc123", "用户名不符合格式!"},
                {"13700000000", "abc12", "密码不符合格式!"}, {"13700000000", "abc 123", "密码不符合格式!"}};
        for (String[] c : regs) {
            type(reg, R.id.edit_loginname, c[0]);
            type(reg, R.id.edit_password, c[1]);
            type(reg, R.id.edit_repassword, c[1]);
            reg.findViewById(R.id.sub_reg).performClick();
            assertEquals(c[2], Host.text(reg, R.id.login_err));
        }
        type(reg, R.id.edit_loginname, "12700000000");
        reg.findViewById(R.id.click_yzm).performClick();
        assertEquals("手机号码不正确！！！", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        host.run(300);
        // A bad number for the SMS code is refused on the device as well, with neither script
        // called.
        assertEquals(0, requests("yzm.php") + requests("runReg.php"));
    }

    @Test
    public void dataRecordsKeepTheLoginThroughUploadAndEndItAtLogout() throws Exception {
        Context app = Host.app();
        assertFalse(Data.is_login(app));
        Data.login(app, 7, "13800000000", "true", "2026-12-01 10:00:00");
        // After a login and a later out record, both passed "true", is_login still holds; the out
        // passed "false" further down is the one that ends it.
        Data.out(app, 7, "13800000000", "true", "2026-12-01 10:00:05");
        assertTrue(Data.is_login(app));
        JSONArray records = Data.upload_data(app);
        assertEquals("13800000000", records.getJSONObject(records.length() - 1).getString("username"));
        // del empties the upload records but keeps the login state, the stored uid and the
        // history.
        Data.del(app); // after a stored upload
        assertTrue(Data.is_login(app));
        assertEquals(0, Data.upload_data(app).length());
        assertEquals("7", Data.userinfo(app).getString("uid"));
        Data.out(app, 7, "13800000000", "false", "2026-12-01 11:00:00");
        assertFalse(Data.is_login(app));
        JSONArray history = Data.history(app);
        assertEquals("13800000000", history.getString(history.length() - 1));
    }

    @Test
    public void dataRecordsReadFromTheFirstRow() throws Exception {
        Context app = Host.app();
        Data.login(app, 8, "13900000000", "false", "2026-12-01 09:00:00");
        // upload_data starts from the first row written.
        assertEquals("13900000000", Data.upload_data(app).getJSONObject(0).getString("username"));
        Data.login(app, 7, "13800000000", "true", "2026-12-01 10:00:00");
        // History lists names in the order they were written, and del leaves it intact.
        assertEquals("[\"13900000000\",\"13800000000\"]", Data.history(app).toString());
        Data.del(app);
        assertEquals("[\"13900000000\",\"13800000000\"]", Data.history(app).toString());
        assertTrue(Data.is_login(app));
    }

    @Test
    public void profileUnknownToTheServerIsAskedForAtMostOnceASecond() {
        // Uid 99 is unknown to the server, so the profile keeps failing; at most 3 requests in
        // 2000 ms allows the first one plus about one per second.
        Data.login(Host.app(), 99, "13600000000", "true", "2026-12-01 10:00:00");
        host.launch();
        host.waitFor(IndexActivity.class);
        host.run(2000);
        assertTrue(requests("userinfo.php") + " profile requests", requests("userinfo.php") <= 3);
    }

    @Test
    public void logoutReturnsToLoginAndTheNextStartAsksToLogIn() {
        Data.login(Host.app(), 7, "13800000000", "true", "2026-12-01 10:00:00");
        host.launch();
        host.waitFor(IndexActivity.class);
        // The upload request shows the profile is stored, so the logout below cannot race a
        // pending profile request.
        host.until(() -> requests("upload_data.php") > 0, "profile stored, then the records sent");
        ((TabActivity) host.front()).getTabHost().setCurrentTab(3);
        MeActivity me = host.waitFor(MeActivity.class);
        ListView list = (ListView) me.findViewById(R.id.me_list);
        // Clicks position 3 of me_list, which this test expects to log out and return to the login
        // screen.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        LoginActivity login = host.waitFor(LoginActivity.class);
        assertEquals("13800000000", Host.text(login, R.id.edit_loginname));
        assertFalse(Data.is_login(Host.app()));
        login.findViewById(R.id.reg).performClick(); // a refused registration keeps nobody logged in
        RegActivity reg = host.waitFor(RegActivity.class);
        type(reg, R.id.edit_yzm, regWithCode(reg, "13900000000", "abc123"));
        reg.findViewById(R.id.sub_reg).performClick();
        // 13900000000 is already registered on the server, so the registration is refused and
        // login stays off.
        dialog("用户名已经存在");
        assertFalse(Data.is_login(Host.app()));

        host.launch();
        host.run(300);
        // After logging out, a fresh start opens the login screen instead of the tabs.
        assertTrue(host.screen() instanceof LoginActivity);
    }

    @Test
    public void offlineLoadingScreenRetriesOnTapAndBackTwiceExits() {
        host.launch();
        // Wi-Fi is turned off before logging in, so the login ends on the loading screen's offline
        // prompt.
        host.setWifi(false);
        logIn("13800000000", "123456");
        final LoadingActivity loading = host.waitFor(LoadingActivity.class);
        host.until(() -> Host.text(loading, R.id.msg).equals("请链接网络，点击重新请求"), "offline prompt");

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and only shows the "press again" toast.
        assertTrue(loading.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the test JVM survives and can check status
        // 0; the empty checkPermission lets every other check pass.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            loading.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        // Before exiting, the screen started a HOME intent.
        assertTrue(shadowOf(loading).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Wi-Fi is back before its broadcast reaches the app: the tap retries
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, true);
        // The network is set directly on the shadow manager, so no connectivity broadcast is sent.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // No login request was made while offline.
        assertEquals(0, requests("if_login.php"));
        // The tap alone must retry the login; reaching IndexActivity shows that it succeeded.
        loading.findViewById(R.id.loading).performClick();
        host.waitFor(IndexActivity.class);
    }
}
