package solrovan.com.tab2;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import solrovan.com.tab2.Reg.LoginActivity;

/** Jobs 1, 2, 3, 4, 19, 20: start, log in, forgotten password, register, log out, loading screen. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void startLoggedOutShowsLoginWithLastUserOfHistory() {
        Data.login(Host.app(), 8, "13900000000", "false", "2026-12-01 10:00:00");
        Data.out(Host.app(), 7, "13800000000", "false", "2026-12-02 10:00:00");
        host.launch();
        LoginActivity login = host.waitFor(LoginActivity.class);
        assertEquals("13800000000", ((EditText) login.findViewById(R.id.edit_loginname)).getText().toString());
    }
}
