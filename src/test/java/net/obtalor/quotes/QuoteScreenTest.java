/*
 * Robolectric tests of the quote screen. They cover the next-quote button and its loading toast,
 * interstitials by launch count and tap count, the shared text, the hidden version dialog and
 * double-back to quit. They also cover launches that carry a target link, token storage from the
 * messaging service, the banner following the lifecycle, and recreation. Each test launches
 * through Screens and reads results from views, toasts, dialogs, started intents, InterstitialAd's
 * show count and default preferences. finish() closes every activity a test launched.
 */
package net.obtalor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.ShareActionProvider;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class QuoteScreenTest {

    @After
    public void finish() {
        Screens.finishAll();
    }

    private static void pressBack(MainActivity activity) {
        // Sends both down and up, as a real key press does; the idle then runs whatever the back
        // handling posted.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Screens.idle();
    }

    @Test
    public void nextQuoteShowsAQuoteAndAsksToWaitWhileLoading() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        // InterstitialAd.getShowCount is static, so the test compares against a baseline instead
        // of expecting zero.
        int shown = InterstitialAd.getShowCount();
        ((TextView) activity.findViewById(R.id.quoteTxt)).setText("");
        // The quote was cleared first, so the first tap loads onto an empty screen. The second tap
        // comes while that load is still running, and the test expects it to bring only the wait
        // toast.
        Button next = activity.findViewById(R.id.btn_getQuote);
        next.performClick();
        next.performClick();
        assertEquals("Loading, please wait...", ShadowToast.getTextOfLatestToast());
        // The button counts as ready again once it is enabled, which the test takes as the end of
        // the load.
        Screens.waitUntil(next::isEnabled);
        assertNotEquals("", Screens.quote(activity));
        assertNotEquals("", Screens.author(activity));
        // The third tapped quote of the first launch shows no interstitial.
        Screens.nextQuote(activity);
        Screens.nextQuote(activity);
        assertEquals(shown, InterstitialAd.getShowCount());
    }

    @Test
    public void everyThirdTappedQuoteFromTheSecondLaunchShowsAnInterstitial() throws Exception {
        // One stored launch makes this the second. The first two taps show no interstitial, and
        // the third does, though asynchronously, hence the poll.
        Screens.launchedBefore(1);
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        int shown = InterstitialAd.getShowCount();
        Screens.nextQuote(activity);
        Screens.nextQuote(activity);
        assertEquals(shown, InterstitialAd.getShowCount());
        Screens.nextQuote(activity);
        Screens.waitUntil(() -> InterstitialAd.getShowCount() == shown + 1);
    }

    @Test
    public void shareCarriesTheQuoteOnScreen() throws Exception {
        // ShareActionProvider hands its intent to appcompat's package-private ActivityChooserModel.
        Class<?> model = Class.forName("androidx.appcompat.widget.ActivityChooserModel");
        Method get = model.getMethod("get", Context.class, String.class);
        Method getIntent = model.getMethod("getIntent");
        Method setIntent = model.getMethod("setIntent", Intent.class);
        // The methods are public but their class is package-private, so reflection needs
        // setAccessible to call them.
        get.setAccessible(true);
        getIntent.setAccessible(true);
        setIntent.setAccessible(true);
        // Asks for the model under the provider's default history file name, so the test reads the
        // model this share provider writes to.
        Object shares = get.invoke(null, RuntimeEnvironment.getApplication(),
                ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        // Clearing the intent first means the one read below must have been set by this launch,
        // not left by an earlier test.
        setIntent.invoke(shares, (Intent) null);
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        // Expected text: the author, a colon, the quote in double quotes, a blank line, then the
        // store line.
        assertEquals(Screens.author(activity) + ": \"" + Screens.quote(activity) + "\"\n\n"
                        + "Check out the Life Quotes app for Android: "
                        + "https://play.google.com/store/apps/details?id=net.obtalor.quotes\n",
                ((Intent) getIntent.invoke(shares)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sevenTapsOnTheQuoteShowTheVersion() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        TextView quote = activity.findViewById(R.id.quoteTxt);
        // Six taps must not bring the version dialog yet; the seventh must.
        for (int i = 0; i < 6; i++) {
            quote.performClick();
        }
        String version = "Life Quotes: 3.0 (30)\n\nHave a nice day :)";
        assertNotEquals(version, Screens.latestDialogMessage());
        quote.performClick();
        assertEquals(version, Screens.latestDialogMessage());
    }

    @Test
    public void backTwiceQuitsAndAQuoteTapStartsTheCountOver() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        int shown = InterstitialAd.getShowCount();
        // The first back only warns with a toast. The quote tap between backs starts the count
        // over, so the next back warns again and the one after it quits.
        pressBack(activity);
        assertEquals("Press 'Back' again to exit", ShadowToast.getTextOfLatestToast());
        Screens.nextQuote(activity);
        pressBack(activity);
        assertFalse(activity.isFinishing());
        pressBack(activity);
        assertTrue(activity.isFinishing());
        // An odd launch count quits without an interstitial.
        assertEquals(shown, InterstitialAd.getShowCount());
    }

    @Test
    public void quitOnAnEvenLaunchShowsAFreshInterstitialFirst() throws Exception {
        // Second launch with consent already asked: ads initialize without the form, and the even
        // launch count applies on quit.
        Screens.launchedBefore(1);
        Screens.consentAsked();
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        int shown = InterstitialAd.getShowCount();
        shadowOf(activity).clickMenuItem(R.id.action_quit);
        // Finishing comes only after the interstitial, so the test polls for it and then expects
        // the show count to be one above the baseline.
        Screens.waitUntil(activity::isFinishing);
        assertEquals(shown + 1, InterstitialAd.getShowCount());
    }

    @Test
    public void launchWithATargetOpensItAndSkipsInitialization() throws Exception {
        String url = "https://example.com/news/1";
        // The target extra must open in an ACTION_VIEW intent and skip start-up, which the
        // unchanged launch count of 0 confirms.
        ActivityController<MainActivity> controller = Screens.start(new Intent(Intent.ACTION_MAIN).putExtra("target", url));
        MainActivity activity = controller.get();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
        assertEquals(0, Screens.prefs().getLong("launch-count-x", 0));
        // Back from the browser, the quote button still fetches the settings and shows a quote.
        controller.pause().resume();
        assertNotEquals("", Screens.nextQuote(activity));
    }

    @Test
    public void eachNewIntentsTargetOpensOnTheNextResume() {
        ActivityController<MainActivity> controller = Screens.start(new Intent(Intent.ACTION_MAIN));
        MainActivity activity = controller.get();
        AdView banner = activity.findViewById(R.id.myAdView);
        for (String url : new String[]{"https://example.com/news/1", "https://example.com/news/2"}) {
            // Each new intent carries its own target, and the test expects it to open on the
            // resume after it, once per intent and in order.
            controller.pause().newIntent(new Intent().putExtra("target", url)).resume();
            assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        }
        // The banner must pause and resume with the activity.
        controller.pause();
        assertTrue(banner.isPaused());
        controller.resume();
        assertFalse(banner.isPaused());
    }

    @Test
    public void newTokenIsStoredAndAStoredTokenIsKeptAtLaunch() throws Exception {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A blank token is not stored, so reading it back gives the default empty string.
        service.onNewToken(" ");
        assertEquals("", Screens.prefs().getString("token", ""));
        service.onNewToken("token-1");
        assertEquals("token-1", Screens.prefs().getString("token", ""));
        Screens.waitForQuote(Screens.launch());
        // The launch must keep the token already stored rather than replace it.
        assertEquals("token-1", Screens.prefs().getString("token", ""));
    }

    @Test
    public void bannerLoadsOnceAdsAreInitializedAndFollowsTheActivity() throws Exception {
        // Consent was asked earlier, so ads initialize at once. The banner's request arrives
        // asynchronously, so the test polls for it.
        Screens.consentAsked();
        ActivityController<MainActivity> controller = Screens.start(new Intent(Intent.ACTION_MAIN));
        AdView banner = controller.get().findViewById(R.id.myAdView);
        Screens.waitUntil(() -> banner.getAdRequest() != null);
        assertEquals(View.VISIBLE, banner.getVisibility());
        controller.pause();
        assertTrue(banner.isPaused());
        controller.resume();
        assertFalse(banner.isPaused());
        // The controller goes through pause, stop and destroy in the platform's order before the
        // test checks that the banner was destroyed.
        controller.pause().stop().destroy();
        assertTrue(banner.isDestroyed());
    }

    @Test
    public void recreatedActivityDoesNotStartAgainAndStillShowsQuotes() throws Exception {
        ActivityController<MainActivity> controller = Screens.start(new Intent(Intent.ACTION_MAIN));
        Screens.waitForQuote(controller.get());
        controller.recreate();
        MainActivity recreated = controller.get();
        // Counted after recreation, so any dialog that a second start-up would show makes the
        // later check fail.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertNotEquals("", Screens.nextQuote(recreated));
        // Still 1, so recreating the activity did not count as a new launch.
        assertEquals(1, Screens.prefs().getLong("launch-count-x", 0));
        // No second start-up: it would show the Play services dialog again.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }
}
