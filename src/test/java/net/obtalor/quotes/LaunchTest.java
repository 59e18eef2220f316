/*
 * One Robolectric test launches MainActivity against the file named by remoteconfig.file and
 * checks what start-up leaves behind. The quote and author on screen, joined by a colon, must
 * equal one of the entries lq_0 to lq_(lq_size-1). The stored launch count must be 1, a token must
 * be stored, and the quotes_channel notification channel must exist.
 */
package net.obtalor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @After
    public void finish() {
        Screens.finishAll();
    }

    @Test
    public void launchShowsAQuoteAndItsAuthorFromRemoteConfig() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);

        Properties server = new Properties();
        server.load(new FileInputStream(System.getProperty("remoteconfig.file")));
        String shown = Screens.quote(activity) + ":" + Screens.author(activity);
        boolean found = false;
        // Checks every entry, because the test cannot know in advance which one start-up picked.
        for (int i = 0; i < Integer.parseInt(server.getProperty("lq_size")); i++) {
            found |= shown.equals(server.getProperty("lq_" + i));
        }
        assertTrue(shown, found);
        SharedPreferences prefs = Screens.prefs();
        // The counter starts at 0, so one launch must leave exactly 1.
        assertEquals(1, prefs.getLong("launch-count-x", 0));
        assertTrue(prefs.getString("token", "").length() > 0);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("quotes_channel"));
    }
}
