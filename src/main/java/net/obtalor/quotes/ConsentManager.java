/*
 * Drives the Google consent SDK for ad personalization and tells MainActivity when to start ads.
 * create requests consent info once, and the first update loads the consent form. The form is
 * shown when showConsentOnStartup is set and either the location is in the EEA or unknown, or the
 * user asked for it; otherwise the saved choice is applied. An applied choice is written as
 * personalizedAdsEnabled in the pref-x preferences, followed by activity.initializeAds().
 */
package net.obtalor.quotes;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

public class ConsentManager  {

    private final MainActivity activity;
    private volatile boolean showConsentOnStartup;
    private volatile boolean consentApplicable = true;
    private volatile boolean statusApplied;
    private volatile boolean userRequested;
    private volatile boolean personalizedAds;

    private ProgressDialog progressDialog;
    private ConsentInformation consentInfo;
    private ConsentForm consentForm;

    /**
     * Reads the startup flag, which defaults to true on a fresh install, and immediately stores
     * false. Later instances therefore see false unless applyConsentStatus(true) re-arms it after
     * a failure.
     */
    private ConsentManager(MainActivity activity) {
        this.activity = activity;
        SharedPreferences pref = activity.getSharedPreferences("pref-x", Context.MODE_PRIVATE);
        showConsentOnStartup = pref.getBoolean("showConsentOnStartup", true);
        pref.edit().putBoolean("showConsentOnStartup", false).apply();
    }

    public static ConsentManager create(MainActivity activity) {
        log("create");
        ConsentManager consentManager = new ConsentManager(activity);
        consentManager.requestConsentInfo();
        return consentManager;
    }

    private boolean readPreference(String name, boolean defaultValue) {
        return activity.getSharedPreferences("pref-x", Context.MODE_PRIVATE).getBoolean(name, defaultValue);
    }

    /**
     * Used when no fresh form choice is available: personalizedAds comes from the saved
     * preference, which defaults to true only when the location is known and outside the EEA.
     * Passing true re-arms the startup flag with a synchronous commit, so the form is offered on
     * the next launch.
     */
    private void applyConsentStatus(boolean showConsentAtStart) {
        boolean consentRequired = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
        log("ConsentRequired: " + consentRequired);
        personalizedAds = readPreference("personalizedAdsEnabled", !consentRequired);
        savePersonalizedAds();
        activity.initializeAds();
        if (showConsentAtStart) {
            activity.getSharedPreferences("pref-x", Context.MODE_PRIVATE).edit()
                    .putBoolean("showConsentOnStartup", true).commit();
        }
    }

    private void showProgress(String msg) {
        if (isActivityAlive(activity)) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(msg);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (isActivityAlive(activity)) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    /**
     * Runs at most once per instance, because consentInfo is set before the request is made.
     */
    private void requestConsentInfo() {
        if (consentInfo != null) {
            return;
        }
        consentInfo = ConsentInformation.getInstance(activity);

        consentInfo.requestConsentInfoUpdate(new String[]{"pub-XXXXXXXXXXXXXXXX"}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                log("onConsentInfoUpdated: " + consentStatus);
                // On the first update no form exists yet, so the form is loaded and decides what
                // happens next; later updates only recompute the choice.
                if (consentForm == null) {
                    loadConsentForm();
                } else {
                    boolean consentRequired = ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown();
                    // NON_PERSONALIZED gives false and PERSONALIZED gives true. UNKNOWN gives true
                    // only when the location is known and outside the EEA; for example, UNKNOWN
                    // inside the EEA gives false.
                    if (ConsentStatus.NON_PERSONALIZED == consentStatus) {
                        personalizedAds = false;
                    } else {
                        personalizedAds = ConsentStatus.PERSONALIZED == consentStatus || !consentRequired;
                    }
                    // Ads are re-initialized only when the choice differs from the saved one, or
                    // the first time a status is applied.
                    if (readPreference("personalizedAdsEnabled", false) != personalizedAds || !statusApplied) {
                        statusApplied = true;
                        savePersonalizedAds();
                        activity.initializeAds();
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                log("onFailedToUpdateConsentInfo: " + errorDescription);
                applyConsentStatus(true);
            }
        });
    }

    private void loadConsentForm() {
        URL url;
        try {
            url = new URL("https://examplestudio.example/p/privacy-policy.html");
        } catch (MalformedURLException ex) {
            activity.showMessage("Something went wrong, please restart the app to try again", null);
            return;
        }
        consentForm = new ConsentForm.Builder(activity, url)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        log("onConsentFormLoaded");
                        hideProgress();
                        // Clears showConsentOnStartup before showing the form, so a later reload
                        // doesn't pop it up again. userRequested lets the form show even outside
                        // the EEA.
                        if (consentForm != null && showConsentOnStartup && (ConsentInformation.getInstance(activity).isRequestLocationInEeaOrUnknown() || userRequested)) {
                            showConsentOnStartup = false;
                            consentForm.show();
                        } else {
                            applyConsentStatus(false);
                        }
                    }

                    @Override
                    public void onConsentFormOpened() {
                        log("onConsentFormOpened");
                    }

                    @Override
                    public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        log("onConsentFormClosed: "+consentStatus);
                        boolean old = readPreference("personalizedAdsEnabled", false);
                        // Only PERSONALIZED counts as consent; NON_PERSONALIZED and UNKNOWN both
                        // turn personalized ads off. The status is written back to
                        // ConsentInformation only when the choice changed or none was applied yet.
                        personalizedAds = ConsentStatus.PERSONALIZED == consentStatus;
                        if(old != personalizedAds || !statusApplied){
                            statusApplied = true;
                            savePersonalizedAds();
                            consentInfo.setConsentStatus(consentStatus);
                            activity.initializeAds();
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {
                        log("onConsentFormError: " + errorDescription);
                        hideProgress();
                        // An error that mentions "EEA" or "unknown" is taken to mean consent
                        // doesn't apply here. In that case the saved choice is applied and
                        // consentApplicable goes false. The user then sees the consent-policy
                        // dialog on startup, or a Not applicable message on request. Any other
                        // error, blank ones included, re-arms the startup form and reports the
                        // failure.
                        if(StringUtils.isNotBlank(errorDescription) && (errorDescription.contains("EEA") || errorDescription.contains("unknown"))){
                            applyConsentStatus(false);
                            consentApplicable = false;
                            if(!userRequested){
                                if(isActivityAlive(activity)) {
                                    activity.showConsentPolicy(null);
                                }
                                return;
                            }
                            activity.showMessage("Not applicable", null);
                        }else {
                            applyConsentStatus(true);
                            activity.showMessage("Failed to load consent form, please try again.", null);
                        }
                    }

                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
        consentForm.load();
    }

    private void savePersonalizedAds(){
        activity.getSharedPreferences("pref-x", Context.MODE_PRIVATE).edit()
                .putBoolean("personalizedAdsEnabled", personalizedAds).commit();
    }

    private boolean isActivityAlive(MainActivity activity){
        // isDestroyed exists only from API 17, so older versions check isFinishing alone.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity != null && !activity.isFinishing() && !activity.isDestroyed()) ||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && activity != null && !activity.isFinishing())){
            return true;
        }
        return false;
    }

    private static void log(String msg) {
    }

    /**
     * Setting both flags makes onConsentFormLoaded show the form regardless of location. The
     * progress dialog is hidden when the form loads or fails, and an existing form is reloaded
     * rather than rebuilt.
     */
    public void requestConsentForm(){
        showProgress("Please wait");
        userRequested = true;
        showConsentOnStartup = true;
        if(consentForm == null){
            loadConsentForm();
        } else {
            consentForm.load();
        }
    }

    public boolean isPersonalizedAdsEnabled(){
        return personalizedAds;
    }

    public boolean isConsentApplicable(){
        return consentApplicable;
    }
}
