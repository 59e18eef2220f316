/*
 * Stand-in for the Consent SDK's consent form (its server can't be had here). load answers on the
 * main looper: loaded for a location in the EEA or unknown, else an error saying the form is for
 * EEA users only; a load while one is under way is refused with an error. show opens a small
 * dialog with the choices that the builder enabled and reports the one taken through
 * onConsentFormClosed.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;
    private boolean loading;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        if (loading) {
            new Handler(Looper.getMainLooper()).post(
                    () -> builder.listener.onConsentFormError("A consent form is already loading"));
            return;
        }
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            loading = false;
            if (ConsentInformation.getInstance(builder.context).isRequestLocationInEeaOrUnknown()) {
                builder.listener.onConsentFormLoaded();
            } else {
                builder.listener.onConsentFormError("The consent form is only for users in the EEA");
            }
        });
    }

    /**
     * Unlike the real form, show does not check that load has finished, and a choice only reaches
     * the listener: it is not saved as the consent status, and the ad-free flag is always false.
     */
    public void show() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(builder.context)
                .setTitle("Ad consent")
                .setMessage("Choose how ads may use your data. Privacy policy: " + builder.privacyUrl)
                .setCancelable(false);
        if (builder.personalizedAds) {
            dialog.setPositiveButton("Personalized ads",
                    (d, which) -> builder.listener.onConsentFormClosed(ConsentStatus.PERSONALIZED, false));
        }
        if (builder.nonPersonalizedAds) {
            dialog.setNegativeButton("Non-personalized ads",
                    (d, which) -> builder.listener.onConsentFormClosed(ConsentStatus.NON_PERSONALIZED, false));
        }
        dialog.show();
        builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private final URL privacyUrl;
        private ConsentFormListener listener;
        private boolean personalizedAds;
        private boolean nonPersonalizedAds;

        public Builder(Context context, URL privacyUrl) {
            this.context = context;
            this.privacyUrl = privacyUrl;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAds = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAds = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
