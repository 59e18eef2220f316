/*
 * Robolectric tests launch MainActivity through Screens and check the ad-consent flow and the
 * start-up prompts. They cover how the consent choice lands in the consent preferences and in the
 * banner's AdRequest npa extra, and the policy dialog shown outside the EEA. They also cover the
 * rate and update prompts tied to the stored launch count, and the links and error dialogs driven
 * by server values. A test can point the system property remoteconfig.file at a temporary file of
 * key=value lines. finish() then finishes every launched activity and puts back the property value
 * read when the test's instance was made.
 */
package net.obtalor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConsentAndPromptsTest {
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=net.obtalor.quotes";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit makes a new instance for each test, so this captures the property before serve or
     * clearProperty in that test can change it.
     */
    private final String server = System.getProperty("remoteconfig.file");

    @After
    public void finish() {
        Screens.finishAll();
        System.setProperty("remoteconfig.file", server);
    }

    /** Points the Remote Config stand-in at a server holding these values. */
    private void serve(String values) throws Exception {
        // A fresh file in the rule's folder, which the rule deletes after the test, so no two
        // tests share a server file.
        File file = folder.newFile();
        Files.write(file.toPath(), values.getBytes(StandardCharsets.UTF_8));
        // Set before the launch so that start-up reads these values. Quote entries are lines such
        // as lq_0=Q:A, the quote and its author joined by a colon, with lq_size giving how many
        // there are.
        System.setProperty("remoteconfig.file", file.getPath());
    }

    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String title(Dialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    /**
     * Clicks a button on the latest dialog, then idles the main looper so that work posted by the
     * click, such as a new dialog or a preference write, has run before the test asserts.
     */
    private static void choose(int button) {
        latestDialog().getButton(button).performClick();
        Screens.idle();
    }

    /**
     * Null when the banner's request carries no AdMob extras, which is how personalized requests
     * look here; "1" is AdMob's non-personalized flag.
     */
    private static String npa(MainActivity activity) {
        AdRequest request = ((AdView) activity.findViewById(R.id.myAdView)).getAdRequest();
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        return extras == null ? null : extras.getString("npa");
    }

    /** Launch 3, the first that may ask for a rating, after the start-up. */
    private static MainActivity thirdLaunch() throws Exception {
        // With two launches stored, this start is counted as the third, and 3 % 3 == 0 allows a
        // prompt once the quote has loaded.
        Screens.launchedBefore(2);
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        return activity;
    }

    private static String opened(MainActivity activity) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next activity the app started.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void firstLaunchAsksForConsentStoresTheChoiceAndTheMenuAsksAgain() {
        // A fresh install has no consent choice stored, so the consent form appears on the first
        // launch.
        MainActivity activity = Screens.launch();
        assertEquals("Ad consent", title(latestDialog()));
        choose(AlertDialog.BUTTON_NEGATIVE);
        // The default of true makes this check fail unless false was actually written.
        assertFalse(Screens.consentPrefs().getBoolean("personalizedAdsEnabled", true));
        assertEquals("1", npa(activity));

        // The menu item opens the same form again. A positive answer must update the consent
        // preferences and the banner's request, so the npa extra disappears.
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        Screens.idle();
        assertEquals("Ad consent", title(latestDialog()));
        choose(AlertDialog.BUTTON_POSITIVE);
        // The default of false makes this check fail unless true was written.
        assertTrue(Screens.consentPrefs().getBoolean("personalizedAdsEnabled", false));
        assertNull(npa(activity));
    }

    @Test
    public void afterAFailedConsentUpdateTheMenuLoadsTheFormOnce() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the consent update fails during start-up and no form appears.
        // Restoring the network lets the menu item retry and show the form.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Screens.launch();
        assertNull(latestDialog());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        Screens.idle();
        assertEquals("Ad consent", title(latestDialog()));
    }

    @Test
    public void unknownConsentInTheEeaGivesNonPersonalizedAdsWithoutTheForm() {
        // showConsentOnStartup is false and the location is still in the EEA or unknown, with no
        // choice stored. The app therefore skips the form and falls back to non-personalized ads.
        Screens.consentAsked();
        MainActivity activity = Screens.launch();
        assertNull(latestDialog());
        assertFalse(Screens.consentPrefs().getBoolean("personalizedAdsEnabled", true));
        assertEquals("1", npa(activity));
    }

    @Test
    public void outsideTheEeaTheConsentPolicyShowsAndConsentIsNotApplicable() {
        // Marks the request location as outside the EEA before launch, so the app shows its own
        // policy dialog instead of the consent form.
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setRequestLocationInEeaOrUnknown(false);
        MainActivity activity = Screens.launch();
        AlertDialog policy = latestDialog();
        assertEquals("Life Quotes", title(policy));
        assertTrue(shadowOf(policy).getMessage().toString().contains("privacy policy"));
        // The dialog is not cancelable, so only its positive button closes it.
        assertFalse(shadowOf(policy).isCancelable());
        choose(AlertDialog.BUTTON_POSITIVE);
        assertFalse(policy.isShowing());
        // The test expects the requested orientation to be SENSOR once the policy dialog is
        // closed.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertTrue(Screens.consentPrefs().getBoolean("personalizedAdsEnabled", false));
        assertNull(npa(activity));

        // No idle is needed here: the expected not-applicable message is already showing when the
        // click returns.
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        assertEquals("Not applicable", Screens.latestDialogMessage());
    }

    @Test
    public void consentPolicyShowsOnlyOnTheFirstLaunch() {
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication()).setRequestLocationInEeaOrUnknown(false);
        // One earlier launch makes this the second, and the policy dialog appears only on the
        // first.
        Screens.launchedBefore(1);
        Screens.launch();
        assertNull(latestDialog());
    }

    @Test
    public void formThatFailsForALocationOutsideTheEeaWhenAskedSaysNotApplicable() {
        MainActivity activity = Screens.launch();
        choose(AlertDialog.BUTTON_NEGATIVE);
        // The location changes after the first form has been answered. The form the menu asks for
        // next then fails, and the app reports that consent is not applicable.
        ConsentInformation.getInstance(activity).setRequestLocationInEeaOrUnknown(false);
        shadowOf(activity).clickMenuItem(R.id.action_consent);
        Screens.idle();
        assertEquals("Not applicable", Screens.latestDialogMessage());
    }

    @Test
    public void moreAppsOpensTheDeveloperLinkFromRemoteConfig() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.waitForQuote(activity);
        // The developer link comes from the default server file, and the activity has started it
        // by the time the click returns.
        shadowOf(activity).clickMenuItem(R.id.action_freeapps);
        assertEquals("https://play.google.com/store/apps/dev?id=5700313618786177705", opened(activity));
    }

    @Test
    public void rateMeOnTheThirdLaunchOpensTheAppLinkAndStopsThePrompts() throws Exception {
        MainActivity activity = thirdLaunch();
        assertEquals("App Rating", title(latestDialog()));
        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.obtalor.quotes", opened(activity));
        // 6 is a multiple of 3, so false here shows that the positive rating answer has turned the
        // prompt off for good.
        activity.launchCount = 6;
        assertFalse(activity.maybeAskToRate(null));
    }

    @Test
    public void ratePromptComesOnEveryThirdLaunchUntilTheSeventhAttempt() {
        MainActivity activity = Screens.launch();
        // The expected result is true only for 3, 6, 9, 12, 15 and 18, so there are at most six
        // prompts; 21 is the first multiple of 3 that is left out.
        for (int launch = 1; launch <= 21; launch++) {
            activity.launchCount = launch;
            assertEquals("launch " + launch, launch % 3 == 0 && launch < 21, activity.maybeAskToRate(null));
        }
    }

    @Test
    public void newerVersionOnTheServerAsksToUpdateInsteadOfRating() throws Exception {
        // vcodeLive=31 is above the version code 30 that the version dialog shows, so the update
        // prompt takes the rating prompt's place.
        serve("lq_size=1\nlq_0=Q:A\nvcodeLive=31\n");
        MainActivity activity = thirdLaunch();
        assertEquals("App Update", title(latestDialog()));
        // Checks every dialog shown so far, not only the latest, so a rating prompt hidden behind
        // the update prompt would also fail the test.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(title(dialog).equals("App Rating"));
        }
        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE_LINK, opened(activity));
    }

    @Test
    public void blankLinksFallBackToTheStoreAndAMissingVersionPasses() throws Exception {
        // Without vcodeLive or link keys, the missing version still lets the rating prompt
        // through, and both links fall back to defaults: the rating link to the https store page.
        serve("lq_size=1\nlq_0=Q:A\n");
        MainActivity activity = thirdLaunch();
        assertEquals("App Rating", title(latestDialog()));
        choose(AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORE_LINK, opened(activity));
        shadowOf(activity).clickMenuItem(R.id.action_freeapps);
        assertEquals("https://play.google.com/store/apps/developer?id=ExampleStudio", opened(activity));
    }

    @Test
    public void settingsThatCannotBeFetchedAreReported() throws Exception {
        // With no server file set, the fetch fails. The failure arrives from a background thread,
        // so the test polls, and startsWith allows more text after the fixed part.
        System.clearProperty("remoteconfig.file");
        Screens.launch();
        Screens.waitUntil(() -> String.valueOf(Screens.latestDialogMessage())
                .startsWith("Failed to fetch app settings - some functions might not work as expected."));
    }

    @Test
    public void noQuotesAndAQuoteWithoutAnAuthorAreReported() throws Exception {
        // An empty quote list and a quote line with no colon each end in their own error dialog,
        // with the codes shown in the messages.
        serve("lq_size=0\n");
        Screens.launch();
        Screens.waitUntil(() -> "Failed to get a quote (error: -1), please restart the app"
                .equals(Screens.latestDialogMessage()));

        // A second launch in the same test, against new values; the first activity stays open
        // until finish().
        serve("lq_size=1\nlq_0=A quote with no author\n");
        Screens.launch();
        Screens.waitUntil(() -> "Failed to get a quote (error: 0), please restart the app"
                .equals(Screens.latestDialogMessage()));
    }
}
