/*
 * Stores each non-blank token the messaging service reports under the "token" preference key, the
 * same key MainActivity.registerFcmToken checks before requesting a token.
 */
package net.obtalor.quotes;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Blank tokens are ignored, leaving any stored token in place.
        if (StringUtils.isBlank(token)) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("token", token);
        editor.apply();
        return;
    }

}
