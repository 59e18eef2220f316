/*
 * Shows a random quote over a changing background image, with the quotes read from Firebase Remote
 * Config, and adds banner and interstitial ads, a notification topic, a share action and a
 * two-press exit. On first launch, initializeApp starts a QuoteTask; when its delay ends,
 * onQuoteLoaded sees messagesShown still false and calls startUp, which fetches remote config and
 * ends in onConfigFetched or showConfigError, both of which show the first quote. Later taps run
 * the same task with "next" and go straight to showQuote. The loading flag, written by setLoading,
 * blocks new requests while the spinner is up. started and messagesShown are saved in the instance
 * state so a recreated activity skips the setup already done.
 */
package net.obtalor.quotes;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.preference.PreferenceManager;

import androidx.core.view.MenuItemCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity {

    /**
     * Counts taps on the quote text; onQuoteClick resets it to 0 on the seventh.
     */
    private int tapCount = 0;
    private AdView bannerAd;
    /**
     * Back presses since the last quote request or menu choice; two in a row are needed to leave.
     */
    private int backPressCount = 0;
    /**
     * Raised once per "next" request; each positive multiple of 3 triggers an interstitial
     * attempt.
     */
    private int quoteCount = 0;
    /**
     * False until startUp runs. onQuoteLoaded uses it to tell the first task completion, which
     * runs setup, from later ones, which show a quote.
     */
    private boolean messagesShown = false;
    private ProgressBar progressBar;
    private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /**
     * Passed as seconds to setMinimumFetchIntervalInSeconds, so a fetchAndActivate within 9000
     * seconds (2.5 hours) of the last fetch reuses cached values.
     */
    private long minimumFetchInterval = 9000;
    private boolean notificationsEnabled = true;
    /**
     * Re-entry guard that is true only while initializeApp is running.
     */
    private boolean launching;
    /**
     * Set when openViewUrl starts an ACTION_VIEW. While it is set, onCreate does not reopen the
     * intent target and resumeContent does not call initializeApp; initializeApp clears it.
     */
    private boolean openedExternal;
    private ConsentManager adConsent;
    private Button quoteButton;
    private InterstitialAd interstitialAd;

    /**
     * Empty until a quote is shown; updateShareIntent copies it into shareIntent.
     */
    private String quoteShareText = "";
    private ShareActionProvider shareProvider;
    private Intent shareIntent;

    /**
     * URL from the "target" extra of an intent delivered to onNewIntent; resumeContent opens it on
     * the next resume.
     */
    private String pendingTarget;
    /**
     * Stops resumeContent from re-entering, since both onResume and onTopResumedActivityChanged
     * call it.
     */
    private volatile boolean resuming = false;
    private volatile boolean loading = false;

    /**
     * Runs from the first onQuoteLoaded. It sets messagesShown first so later task completions
     * show quotes. It then checks Play services, loads package info and starts the remote config
     * fetch whose callback finishes setup.
     */
    private void startUp() {
        messagesShown = true;
        checkPlayServices();
        loadPackageInfo();
        fetchRemoteConfig();
    }

    /**
     * Returns true only when an update prompt was shown. liveVersionCode comes from vcodeLive,
     * whose default -1 lets every build pass. Example: versionCode 40 with vcodeLive 42 prompts; 42
     * or higher does not.
     */
    private boolean maybeShowUpdatePrompt() {
        // A versionCode of -1 also skips the prompt.
        boolean appVersionOK = versionCode == -1 || versionCode >= liveVersionCode;
        if (appVersionOK) {
            return false;
        }
        showUpdatePrompt(new Callback() {
            @Override
            public void call(Object ... params) {
            }
        });
        return true;
    }

    /**
     * Subscribes to or unsubscribes from the topic named by the notification_topic resource;
     * success is silent, and only a failure shows a generic message.
     */
    private void setNotificationSubscription(boolean notificationState) {
        Task<Void> result;
        if (notificationState) {
            result = FirebaseMessaging.getInstance().subscribeToTopic(
                    getString(R.string.notification_topic)
            );
            result.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        showMessage("Something went wrong, please try again", null);
                    }
                }
            });
        } else {
            result = FirebaseMessaging.getInstance().unsubscribeFromTopic(
                    getString(R.string.notification_topic)
            );
            result.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (!task.isSuccessful()) {
                        showMessage("Something went wrong, please try again", null);
                    }
                }
            });
        }
    }

    /**
     * Shared by banner and interstitial loads. An extras bundle for the AdMob adapter is attached
     * only when a consent manager exists and reports personalized ads off; with no consent manager
     * the request is plain.
     */
    private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (adConsent != null && !adConsent.isPersonalizedAdsEnabled()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        return builder.build();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // For errors the user can resolve, shows the Play services dialog with request
                // code 9000; other errors just return false.
                googleAPI.getErrorDialog(this, result, 9000).show();
            }
            return false;
        }
        return true;
    }

    private void registerFcmToken() {
        // Skips the request when a non-blank token is already stored under "token";
        // MyFirebaseMessagingService writes the same key when a new token is issued.
        String existingToken = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getString("token","");
        if (StringUtils.isNotBlank(existingToken)) {
            return;
        }
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("MainActivity", "getInstanceId failed", task.getException());
                            // A failure without an exception is only logged; one with an exception
                            // also goes to handleResult.
                            if (task.getException() != null) {
                                handleResult("FCM failed: " + task.getException().getMessage(), true);
                            }
                            return;
                        }
                        String newToken = task.getResult();
                        // A null token stores nothing, so the next call requests a token again.
                        if (newToken != null) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this.getApplicationContext());
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("token", newToken);
                            editor.apply();
                        }
                    }
                });
    }

    /**
     * Runs two async steps in order: the settings are applied first, so the new minimum interval
     * governs the fetch. Failure at either step ends in showConfigError, and success ends in
     * onConfigFetched.
     */
    private void fetchRemoteConfig() {
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(minimumFetchInterval)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // The listener is registered with the activity, and the Task API
                            // removes such listeners when the activity stops.
                            remoteConfig.fetchAndActivate().addOnCompleteListener(
                                    MainActivity.this, new OnCompleteListener<Boolean>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Boolean> task) {
                                            if (task.isSuccessful()) {
                                                onConfigFetched();
                                            } else {
                                                showConfigError();
                                            }
                                        }
                                    }
                            );
                        } else {
                            showConfigError();
                        }
                    }
                });
    }

    /**
     * Sets a new background from ImagePicker, reads lq_size, picks an index with
     * ImagePicker.nextUniqueIndex, and reads the value stored under "lq_<index>". It splits that
     * value into quote and author, updates both text views and the share text, and returns the
     * share text, or "" after showing an error.
     */
    private String showQuote() {
        int imgResID = ImagePicker.nextUniqueImage();
        findViewById(R.id.activity_layout).setBackgroundResource(imgResID);

        // A missing or zero count takes the else branch, which reports error -1.
        long numQuotes = remoteConfig.getLong("lq_size");
        String[] quoteAuthor = null;
        String message = null;

        if (numQuotes > 0) {
            // The index becomes the config key; for example, index 7 reads "lq_7".
            int quoteID = ImagePicker.nextUniqueIndex((int) numQuotes);
            try {
                String cfgKey = "lq_" + quoteID;
                String quote = remoteConfig.getString(cfgKey);
                // Example: "Keep going:Someone" gives quote "Keep going" and author "Someone".
                // Text after a second ':' is dropped. A value with no ':' makes quoteAuthor[1]
                // throw, and the catch below reports the index.
                quoteAuthor = quote.split(":");
                String quoteString = quoteAuthor[0];
                String authorString = quoteAuthor[1];
                ((TextView) findViewById(R.id.quoteTxt)).setText(quoteString);
                ((TextView) findViewById(R.id.authorTxt)).setText(authorString);
                // Share text is the author, a colon, the quote in double quotes, then a line
                // promoting the app with a store address built from getPackageName().
                quoteShareText = authorString + ": \"" + quoteString + "\"";
                quoteShareText += "\n\nCheck out the Life Quotes app for Android: ";
                quoteShareText += "https://play.google.com/store/apps/details?id=" + getPackageName();
                quoteShareText += "\n";
                // Passes null, so the provider cached by onCreateOptionsMenu gets the new text; if
                // the menu has not been created yet, nothing changes.
                updateShareIntent(null);
                return quoteShareText;
            } catch (Exception e) {
                Log.e("MainActivity", "Failed to get quote for: " + quoteID);
                message = "Failed to get a quote (error: " + quoteID + "), please restart the app";
            }
        } else {
            message = "Failed to get a quote (error: " + (-1) + "), please restart the app";
        }
        // Both failure paths end here with a message naming the index, or -1, and return "".
        showMessage(message, null);
        return "";
    }

    /**
     * Returns the "target" extra of the launching intent, or null when there is no intent or it
     * has no extras.
     */
    private String getTargetFromIntent() {
        String url = null;
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            url = this.getIntent().getExtras().getString("target");
        }
        return url;
    }

    private boolean isActivityUsable(MainActivity activity) {
        int sdkInt = Build.VERSION.SDK_INT;
        boolean usable = activity != null && !activity.isFinishing();
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices are checked with
        // isFinishing alone.
        return sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1 ? usable : (usable && !activity.isDestroyed());
    }

    /**
     * Runs its setup at most once while started is true, and launching blocks re-entry during the
     * call. It configures the action bar, bumps the stored launch counter, registers remote config
     * defaults and starts the "start" QuoteTask.
     */
    private void initializeApp() {
        if (started) {
            return;
        }
        if (launching) {
            return;
        }
        launching = true;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setLogo(R.mipmap.ic_launcher);
            actionBar.setIcon(R.mipmap.ic_launcher);
        }
        packageName = this.getPackageName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Example: a stored 3 becomes 4. From the second launch on, the rating or update check
        // runs and showInterstitialAd is allowed, and exitWithAd may show an ad only when the
        // count is even.
        launchCount = prefs.getLong("launch-count-x", 0);
        // Stopping at Long.MAX_VALUE - 2 keeps the increment from overflowing into a negative
        // count.
        if (!started && launchCount < (Long.MAX_VALUE - 2)) {
            launchCount = launchCount + 1;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("launch-count-x", launchCount);
            editor.apply();
        }
        Map<String, Object> remoteConfigDefaults = new HashMap<>();
        // Until a fetched value arrives, the default of -1 makes the update check in
        // maybeShowUpdatePrompt pass.
        remoteConfigDefaults.put("vcodeLive", -1);
        // The defaults are applied asynchronously and not awaited; they are in place well before
        // the 5-second task ends.
        remoteConfig.setDefaultsAsync(remoteConfigDefaults);
        // "start" makes waitForQuote sleep 5 seconds; the completion then calls startUp through
        // onQuoteLoaded.
        new QuoteTask(this).execute("start");
        // Set right after the task is queued, so onCreate and resumeContent do not start a second
        // one.
        started = true;
        openedExternal = false;
        launching = false;
    }

    /**
     * Runs on the QuoteTask worker thread. "next", in any case, waits 1000 ms; anything else, such
     * as "start", waits 5000 ms. An interrupted sleep ends early without notice. The parameter is
     * returned unchanged and becomes onPostExecute's result.
     */
    private String waitForQuote(String param) {
        long millis = StringUtils.equalsIgnoreCase(param, "next") ? 1000 : 5000;
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
        return param;
    }

    /**
     * Stops the spinner and still shows a quote from whatever values remote config holds, then
     * warns that settings could not be fetched.
     */
    private void showConfigError() {
        setLoading(false);
        showQuote();
        showMessage("Failed to fetch app settings - some functions might not work as expected. " +
                        "Please check your Internet connection and restart the app to try again.",
                null);
    }

    /**
     * On the first completion, startUp runs and the spinner stays on until the config result
     * arrives. Later completions show a quote, stop the spinner, and try an interstitial when
     * quoteCount is 3, 6, 9 and so on; for example, a fourth "next" tap gives quoteCount 4 and no
     * ad.
     */
    private void onQuoteLoaded(String param) {
        if (messagesShown) {
            showQuote();
            setLoading(false);
            if (quoteCount > 0 && quoteCount % 3 == 0) {
                showInterstitialAd();
            }
        } else {
            startUp();
        }
    }

    /**
     * Turning loading off and then on creates the spinner if needed and ends with loading true and
     * the button disabled; QuoteTask calls this from onPreExecute on the main thread.
     */
    private void restartLoading() {
        setLoading(false);
        setLoading(true);
    }

    /**
     * readRemoteValues runs first because showQuote and maybeShowUpdatePrompt depend on the
     * fetched values. The quote button becomes visible here if it was INVISIBLE. The rating prompt
     * is offered only from the second launch on, and only when no update prompt was shown.
     */
    private void onConfigFetched() {
        readRemoteValues();
        setupNotificationChannel();
        registerFcmToken();
        showQuote();
        if (quoteButton != null && quoteButton.getVisibility() == View.INVISIBLE) {
            quoteButton.setVisibility(View.VISIBLE);
        }
        setLoading(false);
        if (launchCount > 1 && !maybeShowUpdatePrompt()) {
            Callback callback = new Callback() {
                @Override
                public void call(Object... params) {
                }
            };
            maybeAskToRate(callback);
        }
    }

    /**
     * Order of priority: open a pending target URL; otherwise resume the banner if setup is done;
     * otherwise start setup, unless an external view was opened.
     */
    private void resumeContent() {
        resuming = true;
        if (StringUtils.isNotBlank(this.pendingTarget)) {
            openViewUrl(pendingTarget);
        } else if (this.started) {
            if (bannerAd != null) bannerAd.resume();
        } else if (!openedExternal) {
            initializeApp();
        }
        resuming = false;
    }

    /**
     * Clears pendingTarget before starting the activity so each target is opened once. Returns
     * true when ACTION_VIEW started, and false for a blank URL or when startActivity throws, for
     * example when no app handles the URI.
     */
    private boolean openViewUrl(String url) {
        if (!StringUtils.isNotBlank(url)) {
            return false;
        }
        try {
            this.pendingTarget = null;
            this.openedExternal = true;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return this.openedExternal;
        } catch (Exception e) {
            Log.e("MainActivity","Cannot start ACTION_VIEW for: " + url);
            return false;
        }
    }

    private void readRemoteValues() {
        // When the fetch supplied no vcodeLive, the -1 default from initializeApp applies.
        liveVersionCode = remoteConfig.getLong("vcodeLive");
        remoteConfig.getString("policyUrl");
        developerUrl = remoteConfig.getString("appsUrl");
        rateUrl = remoteConfig.getString("appUrl");
    }

    /**
     * Creates the notification channel on API 26 and above; creating it again with the same id
     * does not duplicate it. It then applies the topic subscription from notificationsEnabled.
     */
    private void setupNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            NotificationChannel notificationChannel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        setNotificationSubscription(notificationsEnabled);
    }

    /**
     * With a menu, looks up and caches the ShareActionProvider; with null, it reuses the cached
     * one. The ACTION_SEND text/plain intent is built once, and only its EXTRA_TEXT is replaced on
     * each call.
     */
    private void updateShareIntent(Menu optionsMenu) {

        if (optionsMenu != null) {
            shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(optionsMenu.findItem(R.id.menu_item_share));
        }
        if (shareProvider != null) {
            if (shareIntent == null) {
                shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
            }
            shareIntent.putExtra(Intent.EXTRA_TEXT, quoteShareText);
            shareProvider.setShareIntent(shareIntent);
        }
    }

    /**
     * Skipped on the first launch. Otherwise it loads a fresh interstitial with the spinner on and
     * shows it only if the load succeeded.
     */
    private void showInterstitialAd() {
        if (launchCount < 2) {
            return;
        }

        setLoading(true);
        Callback callback = new Callback() {
            @Override
            public void call(Object ... params) {
                setLoading(false);
                boolean hasAd = (Boolean)params[0];
                if (hasAd) {
                    interstitialAd.show(MainActivity.this);
                }
            }
        };
        loadInterstitial(callback);
    }

    /**
     * On even launch counts, with an interstitial loaded earlier, it loads a fresh one, shows it
     * if that load succeeds, and then goes back; otherwise it goes back at once. Example:
     * launchCount 4 with an ad loaded waits for the load, while launchCount 5 leaves immediately.
     */
    private void exitWithAd() {
        boolean showAd = launchCount % 2 == 0 && interstitialAd != null;
        if (showAd) {
            setLoading(true);
            Callback callback = new Callback() {
                @Override
                public void call(Object... params) {
                    setLoading(false);
                    boolean hasAd = (Boolean)params[0];
                    if (hasAd) {
                        interstitialAd.show(MainActivity.this);
                        // super.onBackPressed goes past this class's override, so the double-press
                        // counter plays no part in leaving.
                        MainActivity.super.onBackPressed();
                    } else {
                        MainActivity.super.onBackPressed();
                    }
                }
            };
            loadInterstitial(callback);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Initializes the Mobile Ads SDK and ignores any exception it throws. It then shows and loads
     * the banner and preloads an interstitial with no callback, which fills the field exitWithAd
     * checks; bannerAd must already be set by onCreate.
     */
    public void initializeAds() {
        try {
            MobileAds.initialize(this.getApplicationContext(), new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
        } catch (Exception mobileAdsException) {
        }
        bannerAd.setVisibility(View.VISIBLE);
        AdRequest adRequest = buildAdRequest();
        bannerAd.loadAd(adRequest);
        loadInterstitial(null);
    }

    /**
     * Example: the first press shows a toast and the second calls exitWithAd; a quote tap or menu
     * choice in between resets the count to 0, so the next press shows the toast again.
     */
    @Override
    public void onBackPressed() {
        backPressCount++;
        if (backPressCount < 2) {
            showToast("Press 'Back' again to exit", Toast.LENGTH_SHORT);
            return;
        }
        this.exitWithAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // On API 30 and above, hides the status and navigation bars through the insets controller
        // and lets a swipe show them briefly; older versions use FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Window window = getWindow();
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                window.setDecorFitsSystemWindows(false);
                int types = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
                controller.hide(types);
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } else {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }

        bannerAd = findViewById(R.id.myAdView);
        quoteButton = findViewById(R.id.btn_getQuote);

        // Created before any ad request, since buildAdRequest reads it.
        this.adConsent = ConsentManager.create(this);

        if (savedInstanceState != null) {
            // After recreation, started comes back true, so initializeApp is not run again.
            started = savedInstanceState.getBoolean("started");
        }
        // When launched with a target URL, it opens the URL and skips setup for this creation.
        if (!this.openedExternal && this.openViewUrl(getTargetFromIntent())) {
            return;
        }
        if (!started) {
            initializeApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        // Lets updateShareIntent cache the share provider and load the current quote text.
        updateShareIntent(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    /**
     * Rejected while loading. Otherwise it resets the back counter, counts the quote and starts a
     * "next" task, which waits 1 second.
     */
    public void onGetQuote(View view) {
        if (this.loading) {
            showToast("Loading, please wait...", Toast.LENGTH_SHORT);
            return;
        }
        backPressCount = 0;
        quoteCount++;
        new QuoteTask(this).execute("next");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the target here; resumeContent opens it when the activity resumes.
        this.pendingTarget = intent != null && intent.getExtras() != null ?
                intent.getExtras().getString("target") : null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        backPressCount = 0;

        if (R.id.action_consent == id) {
            // The consent form is offered only when the consent manager reports that consent
            // applies.
            if (adConsent != null && adConsent.isConsentApplicable()) {
                adConsent.requestConsentForm();
            } else {
                showMessage("Not applicable", null);
            }
            return true;
        }

        if (R.id.action_freeapps == id) {
            showMoreApps(null, null);
            return true;
        }

        if (R.id.action_quit == id) {
            this.exitWithAd();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        if (this.bannerAd != null) this.bannerAd.pause();
        super.onPause();
    }

    /**
     * Taps 1 to 6 do nothing; the seventh shows version info and restarts the count.
     */
    public void onQuoteClick(View view) {
        tapCount++;
        if (tapCount >= 7) {
            tapCount = 0;
            String quoteTxt = "Life Quotes: " + versionName + " (" + versionCode + ")";
            quoteTxt += "\n\nHave a nice day :)";
            showMessage(quoteTxt, null);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restoring messagesShown makes the next task completion show a quote instead of running
        // startUp again.
        this.started = savedInstanceState.getBoolean("started");
        this.messagesShown = savedInstanceState.getBoolean("messagesShown");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when resumeContent is already running.
        if (!resuming) {
            resumeContent();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("started", started);
        outState.putBoolean("messagesShown", messagesShown);
    }

    /**
     * Calls resumeContent whether the activity gained or lost the top-resumed state.
     */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        if (!resuming) {
            resumeContent();
        }
    }

    /**
     * Each call requests a new ad. On success the field is replaced, and on failure it is set to
     * null, so exitWithAd's null check reflects the latest load. The callback gets true or false
     * as params[0], which the callers cast to Boolean.
     */
    public void loadInterstitial(final Callback callback) {
        AdRequest adRequest = buildAdRequest();
        InterstitialAd.load(this,
                getString(R.string.myInterstitialAdUnit),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        Log.i("MainActivity", "onAdLoaded");
                        if (callback != null) {
                            callback.call(true);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        Log.i("MainActivity", adError.getMessage());
                        interstitialAd = null;
                        if (callback != null) {
                            callback.call(false);
                        }
                    }
                });

    }

    /**
     * Creates the spinner lazily, 100 by 100 and centered in activity_layout, but only while the
     * activity is usable. It then sets the loading flag and disables or enables the quote button
     * to match.
     */
    void setLoading(boolean enable) {
        if (progressBar == null && isActivityUsable(this)) {
            RelativeLayout layout = findViewById(R.id.activity_layout);
            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(100, 100);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            layout.addView(progressBar, params);
        }
        this.loading = enable;
        Button button = findViewById(R.id.btn_getQuote);
        if (button != null) {
            button.setEnabled(!enable);
            button.setClickable(!enable);
        }
        progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Holds the activity through a WeakReference so a pending task does not keep a finished
     * activity in memory; each step checks that the activity is usable and does nothing otherwise.
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker.
     */
    static final class QuoteTask extends AsyncTask<String, String, String> {
        private final WeakReference<MainActivity> activityRef;

        QuoteTask(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private boolean isActivityUsable(MainActivity activity) {
            int sdkInt = Build.VERSION.SDK_INT;
            boolean usable = activity != null && !activity.isFinishing();
            return sdkInt < Build.VERSION_CODES.JELLY_BEAN_MR1 ? usable : (usable && !activity.isDestroyed());
        }

        @Override
        protected String doInBackground(String... param) {
            MainActivity activity = activityRef.get();
            // A null parameter array gives ""; when the activity is gone, the result is returned
            // without waiting.
            String result = param == null ? "" : param[0];
            if (isActivityUsable(activity)) {
                result = activity.waitForQuote(result);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            MainActivity activity = activityRef.get();
            if (isActivityUsable(activity)) {
                activity.onQuoteLoaded(result);
            }
        }

        @Override
        protected void onPreExecute() {
            MainActivity activity = activityRef.get();
            if (isActivityUsable(activity)) {
                activity.restartLoading();
            }
        }
    }
}
