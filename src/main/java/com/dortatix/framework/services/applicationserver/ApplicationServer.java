/*
 * Service registered as applicationServer, which turns resource URLs into files through the
 * package manager and exposes a single command, GET_BASE_PATH. getApplicationResourceByURL reads
 * the URI host as the application name and its path as the resource path, asks the packageManager
 * service for the file path, and waits for the answer. getBasePath resolves at once with a JSON
 * object holding the base path.
 */
package com.dortatix.framework.services.applicationserver;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.Service;
import com.dortatix.framework.services.packagemanager.PackageManager;

import java.io.File;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;
import promise.ValueHolder;

import logging.MessageFormatter;

public class ApplicationServer extends Service {

    private final String defaultAppPath = "";

    public String getAppNameFromURL(URI uri) {
        return uri.getHost();
    }

    public String getResourcePathFromURL(URI uri) {
        return uri.getPath();
    }

    public File getApplicationResourceByURL(Context mainContext, final String uri) {

        final ValueHolder holder = new ValueHolder();

        try {

            // Any other kind of context skips the lookup, and the method returns null because the
            // holder was never filled.
            if (mainContext instanceof Activity) {

                URI applicationUrl = new URI(uri);

                String applicationName = getAppNameFromURL(applicationUrl);
                String path = getResourcePathFromURL(applicationUrl);

                PackageManager packageManager = (PackageManager) ServiceManager.getService("packageManager");

                // With no registered package manager, the holder stays empty and null is returned.
                if (packageManager != null) {
                    Promise onResult = packageManager.getApplicationResourcePath(applicationName, path);
                    onResult.addResolveListener(new Trigger() {
                        @Override
                        public void onTrigger(Object arg) {
                            holder.value = new File((String) arg);
                        }
                    });
                    // Blocks until the promise settles; a rejection leaves the holder empty, so
                    // the result is null.
                    onResult.waitUntilDone();
                }

            }

        } catch (Exception e) {

            Log.d("mce", MessageFormatter.format("[ApplicationServer] Exception (getApplicationResourceByURL): " + e.getClass().getSimpleName()));
            return null;

        }

        return (File) holder.value;
    }

    public Promise getBasePath() {
        JSONObject result = new JSONObject();

        try {
            result.put("basePath", "mce://");
        } catch (JSONException e) {
            Log.d("mce", MessageFormatter.format("[ApplicationServer] Exception (getBasePath): " + e.getClass().getSimpleName()));
        }
        return Promise.ofObject(result);
    }

    @Override
    public void setServiceName() {
        this.mServiceName = "applicationServer";
    }

    @Override
    public void setServiceMethodsMap() {

        final String getBasePath = "getBasePath";
        // The empty name and type arrays make callServiceMethod look up and invoke getBasePath
        // with no arguments.
        this.mServiceMethodsMap.put(IPC.protocol.request.GET_BASE_PATH, getBasePath);
        this.mNativeMethodParamNames.put(getBasePath, new String[]{});
        this.mNativeMethodParamTypes.put(getBasePath, new Class[]{});

    }

}
