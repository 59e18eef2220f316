/*
 * Stand-in for Firebase Remote Config: its server can't be had here. fetchAndActivate reads the
 * server's values from the properties file named by the system property "remoteconfig.file";
 * without that setting or file the fetch fails. Defaults and the minimum fetch interval work as
 * their names say.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();

    private final Map<String, String> defaults = new HashMap<>();
    private final Properties active = new Properties();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();
    private String fetchedFrom;
    private long fetchedAt;

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return Tasks.forResult(null);
    }

    /**
     * Answers true when values were fetched and activated, false when the same server was fetched
     * less than the minimum fetch interval ago and its activated values stay.
     */
    public synchronized Task<Boolean> fetchAndActivate() {
        String server = System.getProperty("remoteconfig.file");
        if (server == null) {
            return Tasks.forException(new IOException("remoteconfig.file is not set"));
        }
        long now = System.currentTimeMillis();
        if (server.equals(fetchedFrom) && now - fetchedAt < settings.getMinimumFetchIntervalInSeconds() * 1000) {
            return Tasks.forResult(false);
        }
        Properties fetched = new Properties();
        // The file is read on the caller's thread and the returned task is already complete, while
        // the real fetch runs in the background.
        try (Reader in = new InputStreamReader(new FileInputStream(server), StandardCharsets.UTF_8)) {
            fetched.load(in);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        active.clear();
        active.putAll(fetched);
        fetchedFrom = server;
        fetchedAt = now;
        return Tasks.forResult(true);
    }

    /** The activated value, else the default, else "". */
    public synchronized String getString(String key) {
        String value = active.getProperty(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value == null ? "" : value;
    }

    /** Like getString, read as a number; a missing value is 0. */
    public long getLong(String key) {
        String value = getString(key).trim();
        // A non-numeric value throws NumberFormatException here, while the real getLong falls back
        // to the default and then to 0.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }
}
