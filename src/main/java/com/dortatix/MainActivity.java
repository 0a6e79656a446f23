package com.dortatix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.dortatix.sdk.mceSDK;
import com.dortatix.sdk.CompletionHandle;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private JSONObject mExtras = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Extras are stored before the lookup starts, because executeFlow reads mExtras only when
        // the asynchronous callback fires.
        mExtras = getExtras(intent);
        DynamicLinkHandler.handleDeepLink(intent, dynamicLinkCallBack);
    }


    /**
     * Updates take precedence. When a newer version is required, the store listing for this
     * package opens and the activity closes without running the flow.
     */
    DynamicLinkHandler.DynamicLinkCallbacks dynamicLinkCallBack = new DynamicLinkHandler.DynamicLinkCallbacks() {
        @Override
        public void onDone(boolean handledDynamicLink, boolean updateRequired, JSONObject deepLinkValues) {
            if (updateRequired) {
                final String appPackageName = getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + appPackageName));
                startActivity(intent);
                finish();
            } else {
                executeFlow(deepLinkValues);
            }
        }
    };

    private void executeFlow(JSONObject deepLinkValues) {
        JSONObject flowInput = null;
        // Both journeyId and categoryId must be in the link parameters. If either is missing,
        // getString throws and flowInput stays null, so the flow starts with no auto-launch. A
        // categoryId of "42" gives path "categories/42".
        if (deepLinkValues != null && deepLinkValues.length() > 0) {
            JSONObject candidateInput = new JSONObject();
            JSONObject autoLaunchFlow = new JSONObject();
            try {
                autoLaunchFlow.put("journeyId", deepLinkValues.getJSONObject("linkParameters").getString("journeyId"));
                autoLaunchFlow.put("path", "categories/" + deepLinkValues.getJSONObject("linkParameters").getString("categoryId"));
                autoLaunchFlow.put("logData", deepLinkValues);
                candidateInput.put("autoLaunchFlow", autoLaunchFlow);
                flowInput = candidateInput;
            } catch (JSONException e) {
                Log.e("mce", "[MainActivity] (executeFlow) failed to create flowInput: " + e);
            }
        }
        // The activity finishes once the SDK reports done, whatever the value of success.
        mceSDK.execute(this, new CompletionHandle(), flowInput, mExtras).onDone(success -> {
            finish();
        });
    }

    // parse extras bundle for pre-launch data
    private JSONObject getExtras(Intent intent) {
        JSONObject resultFromIntent = new JSONObject();
        Bundle bundle = intent.getExtras();

        String agentSocketName = null;
        if (bundle != null && bundle.containsKey("agentSocketName")) {
            agentSocketName = bundle.getString("agentSocketName");
        }

        if (agentSocketName != null) {
            try {
                resultFromIntent.put("agentSocketName", agentSocketName);
            } catch (JSONException e) {

            }
        }
        return resultFromIntent;
    }

    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent(intent);
        mExtras = getExtras(intent);
        DynamicLinkHandler.handleDeepLink(intent, dynamicLinkCallBack);
    }
}
