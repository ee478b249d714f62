package solrovan.com.tab2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the launcher opens the app under Robolectric, its host here,
 * against the server replacement; then the texts of the screen in front are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        try {
            host.launch();
            host.run(Long.getLong("start.millis", 3000));
            System.out.println("\n=== screen in front ===\n" + host.text());
        } finally {
            host.stop();
        }
    }
}
