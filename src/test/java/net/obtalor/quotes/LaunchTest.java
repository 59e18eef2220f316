package net.obtalor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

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
        TextView quote = activity.findViewById(R.id.quoteTxt);
        Screens.waitUntil(() -> quote.getText().length() > 0);

        Properties server = new Properties();
        server.load(new FileInputStream(System.getProperty("remoteconfig.file")));
        String shown = quote.getText() + ":" + ((TextView) activity.findViewById(R.id.authorTxt)).getText();
        boolean found = false;
        for (int i = 0; i < Integer.parseInt(server.getProperty("lq_size")); i++) {
            found |= shown.equals(server.getProperty("lq_" + i));
        }
        assertTrue(shown, found);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(1, prefs.getLong("launch-count-x", 0));
        assertTrue(prefs.getString("token", "").length() > 0);
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("quotes_channel"));
    }
}
