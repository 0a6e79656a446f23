package com.dortatix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Turns an incoming intent into a JSON summary of any Firebase Dynamic Link it carries and reports
 * the outcome through a DynamicLinkCallbacks instance.
 */
public class DynamicLinkHandler {

    /**
     * Calls callback exactly once per call. A null intent reports at once. Otherwise the lookup
     * task reports on success, cancellation or failure, and a task ends in only one of these.
     */
    public static void handleDeepLink(Intent intent, DynamicLinkCallbacks callback) {

        if (intent == null) {
            callback.onDone(false, false, null);
            return;
        }

        // An AtomicInteger lets the listener lambda change the value while the catch block still
        // reads what was set before an exception. It stays 0 when no link data arrives, so no
        // update is then required.
        AtomicInteger minAppVersion = new AtomicInteger();
        minAppVersion.set(0);
        JSONObject deepLinkValues = new JSONObject();
        final Bundle appData = intent.getExtras();
        Task<PendingDynamicLinkData> task = FirebaseDynamicLinks.getInstance().getDynamicLink(intent);
        task.addOnSuccessListener(
                pendingDynamicLinkData -> {
                    try {
                        // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            minAppVersion.set(pendingDynamicLinkData.getMinimumAppVersion());
                            Uri deepLink = pendingDynamicLinkData.getLink();
                            // A missing link becomes the relative URI "null", which has no query
                            // parameters. The remaining fields are still filled, and deepLink is
                            // stored as the string "null".
                            if (deepLink == null) deepLink = Uri.parse("null");

                            // Add the dynamic link query parameters to the deepLinkValues
                            Set<String> queryParameterNames = deepLink.getQueryParameterNames();
                            JSONObject linkParameters = new JSONObject();

                            for (String key : queryParameterNames) {
                                linkParameters.put(key, deepLink.getQueryParameter(key));
                            }

                            // linkParameters is always put, so deepLinkValues is non-empty exactly
                            // when link data was returned.
                            deepLinkValues.put("linkParameters", linkParameters);
                            deepLinkValues.put("minAppVersion", minAppVersion.get());
                            deepLinkValues.put("clickTimestamp", pendingDynamicLinkData.getClickTimestamp());
                            deepLinkValues.put("deepLink", deepLink.toString());

                            // Referral and analytics bundles are optional. Each level is checked
                            // for null, and its fields are left out when absent.
                            if (appData != null) {
                                Bundle referralBundle = appData.getBundle(FireBaseConstants.REFERRAL_BUNDLE);
                                if (referralBundle != null) {
                                    deepLinkValues.put("openedFromPlayStore", referralBundle.getBoolean(FireBaseConstants.OPENED_FROM_PLAY_STORE));
                                    deepLinkValues.put("invitationId", referralBundle.getString(FireBaseConstants.INVITATION_ID));
                                }
                            }

                            Bundle extensions = pendingDynamicLinkData.getExtensions();
                            if (extensions != null) {
                                Bundle scionData = extensions.getBundle(FireBaseConstants.SCION_DATA);
                                if (scionData != null) {
                                    Bundle dynamicLinkAppOpenEvent = scionData.getBundle(FireBaseConstants.DYNAMIC_LINK_APP_OPEN_EVENT);
                                    if (dynamicLinkAppOpenEvent != null) {
                                        deepLinkValues.put("dynamicLinkAcceptTime", dynamicLinkAppOpenEvent.getLong(FireBaseConstants.DYNAMIC_LINK_ACCEPT_TIME));
                                        deepLinkValues.put("dynamicLinkName", dynamicLinkAppOpenEvent.getString(FireBaseConstants.DYNAMIC_LINK_NAME));
                                        deepLinkValues.put("dynamicLinkId", dynamicLinkAppOpenEvent.getString(FireBaseConstants.DYNAMIC_LINK_ID));
                                        deepLinkValues.put("campaign", dynamicLinkAppOpenEvent.getString("campaign"));
                                        deepLinkValues.put("medium", dynamicLinkAppOpenEvent.getString("medium"));
                                        deepLinkValues.put("source", dynamicLinkAppOpenEvent.getString("source"));
                                    }
                                }
                            }
                            Log.v("mce", "[MainActivity] (handleDeepLink) succeeded to handle deepLinkValues");
                        }
                    } catch (Exception e) {
                        Log.e("mce", "[MainActivity] (handleDeepLink) Exception: " + e);
                        // The minimum version may already have been read, so an update can still
                        // be required even though the values are dropped.
                        callback.onDone(false, minAppVersion.get() > BuildConfig.VERSION_CODE, null);
                        return;
                    }
                    // updateRequired compares the link's minimum version with VERSION_CODE.
                    // For example, a minimum of 210027000 against 210026000 requires an
                    // update.
                    callback.onDone(deepLinkValues.length() > 0, minAppVersion.get() > BuildConfig.VERSION_CODE, deepLinkValues);
                })
                .addOnCanceledListener(() -> {
                    Log.e("mce", "[MainActivity] (handleDeepLink) onCancel called");
                    callback.onDone(false, false, null);
                })
                .addOnFailureListener(e -> {
                    Log.e("mce", "[MainActivity] (handleDeepLink) onFailure: " + e);
                    callback.onDone(false, false, null);
                });
    }

    /**
     * deepLinkValues is null after a null intent, a cancellation, a failure or an exception. It is
     * an empty object when the lookup found no link.
     */
    public static abstract class DynamicLinkCallbacks {
        public abstract void onDone(boolean handledDynamicLink, boolean updateRequired, JSONObject deepLinkValues);
    }

    private static class FireBaseConstants {
        private static String OPENED_FROM_PLAY_STORE = "com.google.android.gms.appinvite.OPENED_FROM_PLAY_STORE";
        private static String INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";
        private static String REFERRAL_BUNDLE = "com.google.android.gms.appinvite.REFERRAL_BUNDLE";
        private static String DYNAMIC_LINK_DATA = "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA";
        private static String SCION_DATA = "scionData";
        private static String DYNAMIC_LINK_APP_OPEN_EVENT = "dynamic_link_app_open";
        private static String DYNAMIC_LINK_ACCEPT_TIME = "dynamic_link_accept_time";
        private static String DYNAMIC_LINK_ID = "dynamic_link_link_id";
        private static String DYNAMIC_LINK_NAME = "dynamic_link_link_name";
    }
}
