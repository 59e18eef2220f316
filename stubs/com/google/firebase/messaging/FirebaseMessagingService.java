/*
 * Stand-in for Firebase Cloud Messaging's service (see FirebaseMessaging in this folder): a plain
 * Service that subclasses override to hear of a new token.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
