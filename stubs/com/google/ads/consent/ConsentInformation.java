/*
 * Stand-in for the Consent SDK's consent information (its server can't be had here). The server's
 * answer is the consent status as last set (UNKNOWN at first) and a location in the EEA or unknown,
 * unless a test's own call to setRequestLocationInEeaOrUnknown says otherwise. Both are kept in
 * the app's own preferences and answers come on the main looper. With no network connection the
 * update fails.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private final Context context;
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("consent-information", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        // The real SDK hands out one shared instance, but here every call makes a new object, and
        // instances agree only through the preferences file.
        return new ConsentInformation(context.getApplicationContext());
    }

    /**
     * The publisher ids are ignored here, while the real update sends them to its server.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        final boolean online = network != null && network.isConnected();
        final ConsentStatus status = getConsentStatus();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (online) {
                listener.onConsentInfoUpdated(status);
            } else {
                listener.onFailedToUpdateConsentInfo("No network connection");
            }
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consentStatus", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consentStatus", status.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return prefs.getBoolean("inEeaOrUnknown", true);
    }

    public void setRequestLocationInEeaOrUnknown(boolean inEeaOrUnknown) {
        prefs.edit().putBoolean("inEeaOrUnknown", inEeaOrUnknown).apply();
    }
}
