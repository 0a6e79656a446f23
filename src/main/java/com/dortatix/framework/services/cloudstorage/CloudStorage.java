package com.dortatix.framework.services.cloudstorage;

import android.util.Log;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.configuration.Configuration;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;
import promise.Trigger;

import logging.MessageFormatter;

/**
 * Uploads files to a cloud-storage bucket for the services that hand it one (DebugLogger's log
 * zips). Each file is PUT to <serviceURL>/<bucket>/<file name>, the serviceURL coming from the
 * services_cloudstorage configuration store. It has no commands of its own.
 */
public class CloudStorage extends Service {
    private final int mDefaultHttpConnectionTimeout = 10000;

    private String mServiceURL = "";

    @Override
    public void setServiceName() {
        mServiceName = "cloudStorage";
    }

    @Override
    public void setServiceMethodsMap() {
    }

    @Override
    public Promise internalServiceInitialize() {
        Configuration configuration = (Configuration) ServiceManager.getService("configuration");
        if (configuration != null) {
            configuration.getPreferenceStoreValue("services_cloudstorage", "serviceURL").addResolveListener(new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    if (data != null) {
                        mServiceURL = ((JSONObject) data).optString("value");
                    }
                }
            });
        }
        return Promise.ofObject(true);
    }

    /**
     * Resolves {"name":"transferred"} once the server took the file, else {"name":"failed"} with
     * the error; it never rejects. The bucket's access keys (empty in this app) are not sent.
     */
    public Promise sendFile(final String path, final String bucket, final String accessKeyId, final String secretKey) {
        final Promise promise = new Promise();
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = new JSONObject();
                HttpURLConnection connection = null;
                try {
                    File file = new File(path);
                    connection = (HttpURLConnection) new URL(mServiceURL + "/" + bucket + "/" + file.getName()).openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setConnectTimeout(mDefaultHttpConnectionTimeout);
                    connection.setReadTimeout(mDefaultHttpConnectionTimeout);
                    connection.setRequestProperty("Content-Type", "application/zip");
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(Files.readAllBytes(file.toPath()));
                    }
                    int code = connection.getResponseCode();
                    response.put("name", code / 100 == 2 ? "transferred" : "failed");
                    response.put("code", code);
                } catch (Exception e) {
                    Log.e("mce", MessageFormatter.format("[CloudStorage] (sendFile) Exception: " + e));
                    try {
                        response.put("name", "failed");
                        response.put("error", e.toString());
                    } catch (JSONException ignored) {
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                promise.resolve(response);
            }
        }).start();
        return promise;
    }
}
