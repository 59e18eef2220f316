/*
 * Shared base for the app's screens: it reads the package version, runs the rating, update,
 * more-apps and first-launch consent-policy dialogs, and keeps a started flag across recreation.
 * Each yes/no prompt goes through showChoiceDialog, which hands the chosen button to a Callback as
 * one Boolean. Rating and update answers can open the store page through rateApp. maybeAskToRate
 * and showConsentPolicy both depend on launchCount, so subclasses must set it before calling them.
 * maybeAskToRate also reads the stored dontshowagain and rateAttempt preferences.
 */
package net.obtalor.quotes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.preference.PreferenceManager;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Nothing in this class sets launchCount, liveVersionCode or the URLs. A blank rateUrl or
     * developerUrl falls back to a Play Store link.
     */
    boolean started;
    long liveVersionCode, launchCount;
    String packageName, versionName, developerUrl, rateUrl;
    long versionCode;

    void handleResult(String type, boolean result) {

    }

    /**
     * Fills packageName, versionCode and versionName, and must run before anything reads them.
     * Until then the version fields keep their defaults of 0 and null.
     */
    void loadPackageInfo() {
        packageName = getPackageName();
        PackageInfo pi = null;
        try {
            pi = getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception ex) {
            //Do Nothing
        }
        // A failed lookup leaves pi null, which gives a versionCode of -1 and an empty versionName
        // instead of an exception.
        versionCode = pi == null ? -1 : PackageInfoCompat.getLongVersionCode(pi);
        versionName = pi == null ? "" : pi.versionName;
    }

    /**
     * Opens rateUrl, or this package's store web page when rateUrl is blank. Only if that
     * startActivity throws does it retry with the market: scheme, and a second failure is only
     * logged.
     */
    private void rateApp() {
        final String storeUrl = "https://play.google.com/store/apps/details?id=" + this.getPackageName();
        boolean go = true;
        String link = StringUtils.isNotBlank(rateUrl) ? rateUrl : storeUrl;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            startActivity(intent);
            go = false;
        } catch (Exception e) {
            Log.e("MAbstractActivity", "Cannot start RATE activity");
        }
        if (go) {
            try {
                final String marketUrl = "market://details?id=" + this.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                startActivity(intent);
            } catch (Exception e) {
                Log.e("MAbstractActivity", "Cannot start RATE activity");
            }
        }
    }

    /**
     * A blank message skips the dialog and goes straight to the store. Either way the callback
     * always receives true, even when the user picks No, so callers can't tell a refusal from a
     * rating this way.
     */
    void askToRate(String message, final Callback callback) {
        if (StringUtils.isNotBlank(message)) {
            showChoiceDialog("App Rating", message, "Rate me", "No, thanks", new Callback() {
                @Override
                public void call(Object... args) {
                    Boolean clicked = (Boolean) args[0];
                    if (clicked) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
                        // Set only on Yes, so declining lets maybeAskToRate ask again on a later
                        // eligible launch until its attempt limit.
                        pref.edit().putBoolean("dontshowagain", true).apply();
                        rateApp();
                    }
                    if (callback != null) {
                        callback.call(true);
                    }
                }
            });
        } else {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);
            pref.edit().putBoolean("dontshowagain", true).apply();
            rateApp();
            if (callback != null) {
                callback.call(true);
            }
        }
    }

    /**
     * Returns true only when the dialog is shown, and every other path calls the callback with
     * false and returns false. Eligible launches are multiples of 3 from 3 upward: a launchCount
     * of 3, 6 or 9 qualifies, but 4 or 5 does not.
     */
    boolean maybeAskToRate(final Callback callback) {
        if (launchCount < 3) {
            if (callback != null) {
                callback.call(false);
            }
            return false;
        }
        if (launchCount % 3 != 0) {
            if (callback != null) {
                callback.call(false);
            }
            return false;
        }
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dontshowagain = pref.getBoolean("dontshowagain", false);
        // rateAttempt counts eligible launches, including ones after the user already agreed. The
        // seventh one sets dontshowagain for good, so at most six prompts ever appear.
        long rateAttempt = pref.getLong("rateAttempt", 0);
        rateAttempt++;
        pref.edit().putLong("rateAttempt", rateAttempt).apply();
        if (rateAttempt >= 7) { //Dont bother me anymore
            pref.edit().putBoolean("dontshowagain", true).apply();
            dontshowagain = true;
        }
        if (dontshowagain) {
            if (callback != null) {
                callback.call(false);
            }
            return false;
        }
        askToRate("If you like this app please take a moment to rate it. Thank you for your support.", callback);
        return true;
    }

    /**
     * listener may be null, in which case OK only closes the dialog.
     */
    final void showMessage(String message, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setNeutralButton("OK", listener)
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /**
     * Passes true to the callback for the positive button and false for the negative one. Closing
     * the dialog any other way, such as a back press, calls neither.
     */
    private void showChoiceDialog(String title, String message, String yesCaption, String noCaption, final Callback callback) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setIcon(R.mipmap.ic_launcher).setTitle(title).setMessage(message);
        dlg.setPositiveButton(yesCaption, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null)
                    callback.call(true);
            }
        }).setNegativeButton(noCaption, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (callback != null)
                    callback.call(false);
            }
        }).show();
    }

    /**
     * The Update button opens the same link that rating uses, through rateApp, and the callback
     * receives the button choice.
     */
    void showUpdatePrompt(final Callback callback) {
        showChoiceDialog("App Update",
                "You are running an older version of this app. Some functions might not work as expected. Newer version is available, would you like to upgrade?",
                "Update", "No, thanks", new Callback() {
                    @Override
                    public void call(Object... args) {
                        Boolean clicked = (Boolean) args[0];
                        if (clicked) {
                            rateApp();
                        }
                        if (callback != null) {
                            callback.call(clicked);
                        }
                    }
                });

    }

    /**
     * A non-blank developerUrl overrides the default developer page. With a message, the link
     * opens only on Yes and the callback gets the choice; with a blank message it opens at once
     * and the callback gets true.
     */
    void showMoreApps(String message, final Callback callback){
        final String link = StringUtils.isNotBlank(developerUrl) ? developerUrl :
                "https://play.google.com/store/apps/developer?id=ExampleStudio";
        if(StringUtils.isNotBlank(message)){
            showChoiceDialog("More Apps", message,
                    "Yes", "No, thanks", new Callback() {
                @Override
                public void call(Object... args) {
                    Boolean clicked = (Boolean) args[0];
                    if (clicked) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);
                        } catch (Exception e) {
                            Log.e("MAbstractActivity", "Cannot start ACTION_VIEW for: "+link);
                        }
                    }
                    if (callback != null) {
                        callback.call(clicked);
                    }
                }
            });
        }else{
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                startActivity(intent);
            } catch (Exception e) {
                Log.e("MAbstractActivity", "Cannot start ACTION_VIEW for: "+link);
            }
            if (callback != null) {
                callback.call(true);
            }
        }
    }

    /**
     * Shows only when launchCount is 0 or 1; later launches return without calling the callback.
     * The dialog can't be cancelled, so OK is the only way out, and OK sets the orientation to
     * follow the sensor.
     */
    void showConsentPolicy(final Callback callback){
        if(launchCount > 1){
            return;
        }
        String dialogMsg = getString(R.string.consentPolicy);
        String title = getString(R.string.app_name);
        Spanned spanner;
        // FROM_HTML_MODE_LEGACY exists only from API 24, so older versions use the single-argument
        // fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanner = Html.fromHtml(dialogMsg, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanner = Html.fromHtml(dialogMsg);
        }
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(spanner)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                                if(callback!=null) {
                                    callback.call(true);
                                }
                            }
                        }
                ).create().show();
    }



    void showToast(String msg, int duration){
        Toast.makeText(this, msg, duration).show();
    }


    /**
     * On LGE devices at API 16 or lower, the menu key press is consumed here. The matching release
     * is handled in onKeyUp, which opens the options menu itself.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
                && Build.MANUFACTURER.compareTo("LGE") == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN
                && Build.MANUFACTURER.compareTo("LGE") == 0) {
            openOptionsMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * started survives recreation through the saved-state Bundle under the key "started", which
     * onSaveInstanceState writes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        started = state.getBoolean("started");
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putBoolean("started", started);
    }
}
