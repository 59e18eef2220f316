/*
 * Shared helpers for the Robolectric tests. launch and start build MainActivity with setup(),
 * which runs create, start and resume, and record each controller so finishAll can end them after
 * every test. launchedBefore and consentAsked write preferences before a launch to act as earlier
 * runs, while prefs and consentPrefs read what the app stored. The wait helpers idle the paused
 * main looper in a loop, because the app's start-up work runs on real threads and its results
 * reach the screen only when the main looper runs.
 */
package net.obtalor.quotes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as Android does and waits on the main looper for what the app does. */
final class Screens {
    /**
     * Static, so it outlives a single test instance; finishAll must run after each test to finish
     * and empty it.
     */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    static MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN)).get();
    }

    /**
     * AsyncTask's serial executor is one per process on a device, but one per JVM here: each launch
     * gets its own, so that start-up waits left by earlier tests do not queue ahead of this one.
     */
    static ActivityController<MainActivity> start(Intent intent) {
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        launched.add(controller);
        return controller;
    }

    /** Finishes the test's activities, so that start-up waits still running end in nothing. */
    static void finishAll() {
        for (ActivityController<MainActivity> controller : launched) {
            controller.get().finish();
        }
        launched.clear();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The consent manager's own preferences. */
    static SharedPreferences consentPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref-x", 0);
    }

    /** Stores the launches before this one, as earlier runs of the app would have. */
    static void launchedBefore(long launches) {
        // commit writes synchronously, so the value is stored before the next launch reads it.
        prefs().edit().putLong("launch-count-x", launches).commit();
    }

    /** Ad consent was asked on an earlier launch, so ads are initialized without the form. */
    static void consentAsked() {
        consentPrefs().edit().putBoolean("showConsentOnStartup", false).commit();
    }

    /** Waits until the start-up has put a quote on screen and the quote button is enabled. */
    static void waitForQuote(MainActivity activity) throws InterruptedException {
        Button next = activity.findViewById(R.id.btn_getQuote);
        // Checks both, since quote text alone could be on screen while the button is still
        // disabled.
        waitUntil(() -> quote(activity).length() > 0 && next.isEnabled());
    }

    static String quote(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.quoteTxt)).getText().toString();
    }

    static String author(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.authorTxt)).getText().toString();
    }

    /** Taps the quote button and waits for the next quote to be on screen. */
    static String nextQuote(MainActivity activity) throws InterruptedException {
        Button next = activity.findViewById(R.id.btn_getQuote);
        next.performClick();
        // Idling first lets the click's posted work run before the enabled state is polled.
        idle();
        waitUntil(next::isEnabled);
        return quote(activity);
    }

    static String latestDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown, so callers that wrap it in String.valueOf get
        // the text "null".
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the app's waits run on real threads. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Allows 15 seconds in all, checking every 50 ms. The sleep gives the app's background
        // threads time to post their results between looper runs.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        // Fails the test instead of returning, so callers need not check any result.
        fail("timed out");
    }
}
