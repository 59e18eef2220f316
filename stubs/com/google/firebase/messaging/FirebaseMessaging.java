/*
 * Stand-in for Firebase Cloud Messaging: its server can't be had here. getToken answers a token
 * made once for this process; topic subscriptions are kept in a set.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    private final Set<String> topics = new HashSet<>();
    private String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> subscribeToTopic(String topic) {
        // Any string is added here, while the real call rejects a topic name outside FCM's allowed
        // pattern and goes to the server.
        topics.add(topic);
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        return Tasks.forResult(null);
    }
}
