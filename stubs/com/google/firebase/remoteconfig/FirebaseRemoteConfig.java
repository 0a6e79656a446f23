package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Remote Config, another company's configuration service that cannot run
 * here. fetchAndActivate fetches {"entries": {key: value}} over HTTP from the backend stand-in at
 * "remoteConfigUrl" in the app's settings configuration/firebase.json (the copy in app storage,
 * else the asset) and makes those values active.
 */
public class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static FirebaseRemoteConfig instance;
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Boolean> fetchAndActivate() {
        final TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(new JSONObject(read(settings())).getString("remoteConfigUrl")).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("Remote config fetch answered HTTP " + connection.getResponseCode());
                    }
                    JSONObject entries = new JSONObject(read(connection.getInputStream())).getJSONObject("entries");
                    synchronized (FirebaseRemoteConfig.this) {
                        active.clear();
                        for (Iterator<String> keys = entries.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            active.put(key, entries.getString(key));
                        }
                    }
                    source.setResult(true);
                } catch (Exception e) {
                    source.setException(e);
                }
            }
        }).start();
        return source.getTask();
    }

    public synchronized Map<String, FirebaseRemoteConfigValue> getAll() {
        Map<String, FirebaseRemoteConfigValue> all = new HashMap<>();
        for (final Map.Entry<String, String> entry : active.entrySet()) {
            all.put(entry.getKey(), new FirebaseRemoteConfigValue() {
                public String asString() {
                    return entry.getValue();
                }

                public int getSource() {
                    return VALUE_SOURCE_REMOTE;
                }
            });
        }
        return all;
    }

    private static InputStream settings() throws Exception {
        // The real client takes the app's context from Firebase's start-up provider; the stand-in
        // asks the process for its application.
        Context context = ActivityThread.currentApplication();
        File copy = new File(context.getFilesDir(), "configuration/firebase.json");
        return copy.exists() ? new FileInputStream(copy) : context.getAssets().open("configuration/firebase.json");
    }

    private static String read(InputStream stream) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        stream.close();
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
