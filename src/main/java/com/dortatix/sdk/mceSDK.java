package com.dortatix.sdk;

import android.app.Activity;
import android.content.Intent;

import java.util.Iterator;

import org.json.JSONObject;

import promise.Promise;

/**
 * The SDK's entry: starts AppActivity with the flow input, and resolves with the flow's output once
 * the flow ends (window.close).
 */
public final class mceSDK {
    public static Promise execute(Activity activity, CompletionHandle options, JSONObject flowInput, JSONObject extras) {
        Promise result = new Promise();
        CallbackHolder.callbacks.callback = result::resolve;
        CallbackRegistry registry = new CallbackRegistry();
        registry.callback = new LoggingCallback();

        Intent intent = new Intent(activity, AppActivity.class);
        for (Iterator<String> keys = extras == null ? null : extras.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            intent.putExtra(key, extras.optString(key));
        }
        if (flowInput != null) {
            intent.putExtra("flowInput", flowInput.toString());
        }
        intent.putExtra("options", options);
        intent.putExtra("promise", registry);
        activity.startActivity(intent);
        return result;
    }
}
