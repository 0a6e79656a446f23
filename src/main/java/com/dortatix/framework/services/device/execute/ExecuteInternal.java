/*
 * Carries out device commands that each arrive as a short type code plus a JSONArray of {key,
 * value} objects, and answers each one by resolving a Promise with a JSONObject. Most handlers
 * read their arguments by position or by key, then start an Android activity, send a broadcast, or
 * hand off to a helper such as diagnostics events, ping, factory reset, permissions, location or
 * battery drain. Some handlers resolve at once; others resolve from a callback when the helper
 * finishes. drainBattery and executeScan also listen on the same promise for a "stop" notification
 * that cancels the work. The only shared state is the Context given to the constructor, and reply
 * shapes differ: some nest {type, value, errorCode} under "result", while others put those fields
 * at top level.
 */
package com.dortatix.framework.services.device.execute;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.dortatix.framework.services.device.execute.executables.ActivityForResult;
import com.dortatix.framework.services.device.execute.executables.CaptureQR;
import com.dortatix.framework.services.device.execute.executables.FactoryResetObject;
import com.dortatix.framework.services.device.execute.executables.PingTest;
import com.dortatix.framework.services.device.helpers.PermissionManager;
import com.dortatix.framework.services.device.helpers.battery.BatteryDrainer;
import com.dortatix.framework.services.device.helpers.diagnostics.DianogsticsHandler;
import com.dortatix.framework.services.device.helpers.sensors.LocationHelper;
import com.dortatix.framework.services.device.helpers.utils.ApplicationUtils;
import com.dortatix.framework.services.switchservice.senders.FilesLister;
import com.dortatix.frameworkhost.FrameworkHostService;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import com.dortatix.framework.internals.JSONUtils;

import logging.MessageFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import deviceinfo.ResultCode;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Keeps no per-command state, because every handler builds its own JSONObjects and locals, so one
 * instance can serve several commands in turn.
 */
public class ExecuteInternal {
    /**
     * Used for every intent launch, package manager lookup, resource read and content resolver
     * call, except in drainBattery, getAddressInfo and startTransfer, which use the Context passed
     * to them.
     */
    private final Context mContext;

    public ExecuteInternal(Context context) {
        this.mContext = context;
    }

    /**
     * Rasterises a Drawable at its intrinsic size into an ARGB_8888 bitmap by drawing it onto a
     * Canvas backed by that bitmap. This handles icons that are not BitmapDrawable instances, such
     * as adaptive icons. A drawable with no intrinsic size reports -1, for which createBitmap
     * throws, and the caller then falls into its outer catch.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must cover the whole canvas, or the drawable would draw into an empty
        // rectangle and the bitmap would stay blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Arguments are matched by key rather than by position, so their order in the array does not
     * matter. Unknown keys are ignored, and a missing key keeps its default: type -1 and null for
     * each array.
     */
    public void assertPermissions(short keyCode, JSONArray args, Promise promise) {
        JSONObject res = new JSONObject();
        PermissionManager pm = PermissionManager.GetInstance(mContext);

        int type = -1;
        JSONArray instructionsToastSequence = null;
        JSONArray fallbackInstructionsToastSequence = null;
        JSONArray requiredPermissions = null;
        // A malformed entry stops parsing at that point. Values already read are kept, later
        // entries are skipped, and the permission request still goes ahead.
        try {
            for (int i = 0; i < args.length(); i++) {
                JSONObject jObject = args.getJSONObject(i);
                String key = jObject.optString("key");
                if (key != null) {
                    if (key.equals("instructionsToastSequence")) {
                        instructionsToastSequence = jObject.optJSONArray("value");
                    } else if (key.equals("fallbackInstructionsToastSequence")) {
                        fallbackInstructionsToastSequence = jObject.optJSONArray("value");
                    } else if (key.equals("permissionType")) {
                        type = jObject.optInt("value");
                    } else if (key.equals("requiredPermissions")) {
                        requiredPermissions = jObject.optJSONArray("value");
                    }
                }
            }
        } catch (Exception e) {
        }

        // The promise is resolved only when PermissionManager fires its resolve listener, so the
        // caller waits for the whole permission flow. The listener's value is passed through
        // unchanged under "result", with errorCode fixed at 0.
        pm.AssertPermissions(type, instructionsToastSequence, fallbackInstructionsToastSequence, requiredPermissions).addResolveListener(new Trigger() {
            @Override
            public void onTrigger(Object result) {
                try {
                    res.put("type", keyCode);
                    res.put("result", result);
                    res.put("errorCode", 0);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format("[ExecuteInternal][assertPermissions] Exception: " + e));
                }
                promise.resolve(res);
            }
        });
    }

    /**
     * Builds a launcher INSTALL_SHORTCUT broadcast that opens a web link with ACTION_VIEW. The
     * link, label and icon URL are taken by key from the arguments. The icon is downloaded and
     * attached when it decodes to a bitmap that is not fully transparent.
     */
    public void createShortcut(short type, JSONArray val, Promise promise) {
        JSONObject result = new JSONObject();

        String url = "";
        String label = "";
        String iconUrl = "";

        // Each entry is parsed on its own, so a bad entry is logged and skipped and leaves its
        // field at the empty-string default.
        for (int i = 0; i < val.length(); i++) {
            try {
                JSONObject obj = (val.getJSONObject(i));
                String key = obj.getString("key");

                switch (key) {
                    case "url":
                        url = obj.getString("value").trim();
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        break;

                    case "label":
                        label = obj.getString("value").trim();
                        break;

                    case "icon":
                        iconUrl = obj.getString("value").trim();
                        break;
                }
            } catch (JSONException e) {
                Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (createShortcut JSONException): " + e));
            }
        }

        if (iconUrl.isEmpty()) {
            // Fall back to the site's favicon when no icon was given
            iconUrl = url + "/favicon.ico";
        }

        try {

            Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

            Intent addIntent = new Intent();
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);

            InputStream stream = null;
            try {
                // The icon is fetched synchronously on the calling thread. Any IOException,
                // including MalformedURLException, only drops the icon, and the shortcut is still
                // broadcast without one.
                URL iconUrlObject = new URL(iconUrl);
                HttpURLConnection connection = (HttpURLConnection) iconUrlObject.openConnection();
                connection.setDoInput(true);
                connection.connect();
                stream = connection.getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(stream);
                if (bmp != null) {
                    // The decoded icon is compared pixel for pixel with a fresh all-zero bitmap of
                    // the same size and config. A fully transparent icon is therefore left out of
                    // the intent.
                    final boolean isTransparentBMP = bmp.sameAs(Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig()));
                    if (!isTransparentBMP) {
                        // app_icon_size is read in pixels for the current density, and the icon is
                        // scaled to that square size without filtering.
                        int size = (int)mContext.getResources().getDimension(android.R.dimen.app_icon_size);
                        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, Bitmap.createScaledBitmap(bmp, size, size, false));
                    }
                }
            } catch (IOException e) {
                Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (createShortcut IOException): " + e));
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }

            addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // The "duplicate" extra set to false asks the launcher not to add a second shortcut
            // with the same name and intent.
            addIntent.putExtra("duplicate", false);
            mContext.sendBroadcast(addIntent);

            // errorCode 0 is set only once the broadcast has been sent. On any other exception the
            // result stays an empty object, but the promise below is still resolved.
            result.put("errorCode", 0);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (getMultimedia): " + e));
        }
        promise.resolve(result);
    }

    /**
     * Posts a skip or cancel notification to a diagnostics event, chosen by isSkip. The event
     * number comes from the first argument's value, given as an Integer or a numeric String. When
     * no arguments are sent, the caller's diagnosticsEventId is used instead.
     */
    public void diagnosticTestAbort(short type, JSONArray val, Promise promise, int diagnosticsEventId, boolean isSkip) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Diagnostic Test " + (isSkip ? "Skip" : "Abort")));
        ResultCode resultCode = ResultCode.generalError;
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        String errval = "";
        try {
            if(val != null && val.length() > 0){
                int diagnosticsEventNumber = 0;
                Object tmpDiagnosticsEvent = val.getJSONObject(0).get("value");

				// Any other value type, such as Long or Double, leaves the number at 0. Nothing is
				// then posted, and the reply reports generalError.
				if(tmpDiagnosticsEvent.getClass().equals(Integer.class)){
					diagnosticsEventNumber = (int)tmpDiagnosticsEvent;
				}
				else if(tmpDiagnosticsEvent.getClass().equals(String.class)){
					// A non-numeric string throws NumberFormatException, which is caught below.
					// The promise is still resolved, but with an empty result.
					diagnosticsEventNumber = Integer.valueOf((String)tmpDiagnosticsEvent);
				}

                if(diagnosticsEventNumber != 0){
                    DiagnosticsEvents diagnosticsEvents = new DiagnosticsEvents(diagnosticsEventNumber);

                    Log.d("mce", MessageFormatter.format("First " + (isSkip ? "skip" : "cancel")));

                    diagnosticsEvents.Post(isSkip ? DiagnosticsProxy.Notifications.skip() : DiagnosticsProxy.Notifications.cancel());
                    resultCode = ResultCode.success;
                }
            } else if(diagnosticsEventId != 0) { // This is a second attempt
                Log.d("mce", MessageFormatter.format("test number is != 0: %d", diagnosticsEventId));
                DiagnosticsEvents diagnosticsEvents = new DiagnosticsEvents(diagnosticsEventId);

                Log.d("mce", MessageFormatter.format("Second " + (isSkip ? "skip" : "cancel")));

                diagnosticsEvents.Post(isSkip ? DiagnosticsProxy.Notifications.skip() : DiagnosticsProxy.Notifications.cancel());
                resultCode = ResultCode.success;
            }
            // The reply is built on every path that gets here. Its errorCode is success only when
            // a notification was posted, and value is always the empty string.
            obj.put("type", type);
            obj.put("value", errval);
            obj.put("errorCode", resultCode.ordinal());
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (diagnosticTestAbort): " + e));
        } finally {
            // Resolving in finally means the caller gets an answer even when parsing throws,
            // though then the object may lack "result".
            promise.resolve(result);
        }
    }

    /**
     * Forwards a user's answers to a pending diagnostics request. Arguments are positional: [0] is
     * the event number, [1] is the request id as a UUID string, and [2] is an array of answer
     * entries that JSONUtils.flattenJSON merges into one JSONObject.
     */
    public void diagnosticTestAnswer(short type, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Diagnostic Test Answer"));
        ResultCode resultCode = ResultCode.generalError;
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        String errval = "";
        try {
            if(val != null && val.length() > 0){
                int diagnosticsEventNumber = 0;
                String requestId = null;
                JSONObject answers = null;

                // The value is read as text, so the event number is parsed by the String branch
                // below.
                Object tmpDiagnosticsEvent = val.getJSONObject(0).getString("value");

				if(tmpDiagnosticsEvent.getClass().equals(Integer.class)){
					diagnosticsEventNumber = (int)tmpDiagnosticsEvent;
				}
				else if(tmpDiagnosticsEvent.getClass().equals(String.class)){
					diagnosticsEventNumber = Integer.valueOf((String)tmpDiagnosticsEvent);
				}

                if(val.length() > 1){
                    requestId = val.getJSONObject(1).getString("value");
                }

                if(val.length() > 2){
                    answers = JSONUtils.flattenJSON(val.getJSONObject(2).getJSONArray("value"));
                }

                // All three parts are needed: a nonzero event, a non-empty request id and
                // flattened answers. If any is missing, nothing is sent and generalError is
                // reported.
                if(diagnosticsEventNumber != 0 && answers != null && requestId != null && requestId.length() > 0){
                    DiagnosticsEvents diagnosticsEvents = new DiagnosticsEvents(diagnosticsEventNumber);

                    // UUID.fromString throws IllegalArgumentException for a malformed id. That is
                    // caught below, and the promise is still resolved.
                    diagnosticsEvents.SendResponse(DiagnosticsProxy.Notifications.answer(answers), UUID.fromString(requestId));
                    resultCode = ResultCode.success;
                }
            }
            obj.put("type", type);
            obj.put("value", errval);
            obj.put("errorCode", resultCode.ordinal());
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (diagnosticTestAnswer): " + e));
        } finally {
            promise.resolve(result);
        }
    }

    /**
     * Starts a BatteryDrainer whose completion callback resolves the promise. The promise
     * therefore stays open until draining ends or a "stop" notification aborts it.
     */
    public void drainBattery(Context context, short nType, JSONArray val, Promise promise) {

        // get timeout
        int i = 0;
        int valueToTimeout = 0;
        // Looks for the first entry whose key is "time". If none is found, the timeout stays 0 and
        // is passed to BatteryDrainer as is.
        while (val != null && i < val.length()) {
            try {
                if (val.getJSONObject(i).getString("key").equals("time")) {
                    valueToTimeout = val.getJSONObject(i).getInt("value");
                    break;
                }
            } catch (Exception e) {
                Log.e("mce", MessageFormatter.format("[drainBattery] failed to get valueToTimeout from index " + i + " " + e));
                // The index must also advance here, because continue skips the increment at the
                // bottom of the loop, and without it a bad entry would be retried forever.
                i += 1;
                continue;
            }
            i += 1;
        }

        // creating batteryDrainer
        final Object lock = new Object();
        synchronized (lock) {

            // BatteryDrainer receives the whole argument array as well as the parsed timeout. Its
            // Runnable replies with value "success" and errorCode 0.
            BatteryDrainer batteryDrainer = new BatteryDrainer(context, valueToTimeout, val, new Runnable() {
                @Override
                public void run() {
                    JSONObject response = new JSONObject();
                    try {
                        response.put("type", nType);
                        response.put("value", "success");
                        response.put("errorCode", 0);
                    } catch (JSONException e) {
                        Log.e("mce", MessageFormatter.format("[drainBattery] Exception: " + e));
                    }
                    promise.resolve(response);
                }
            });

            // Notifications delivered to this promise while draining are checked, and only one
            // named "stop" aborts the drainer. Payloads without notification.name are ignored.
            promise.addEventListener(new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    try {
                        JSONObject jsonObject = (JSONObject) data;

                        if (jsonObject.getJSONObject("notification").getString("name").equals("stop")) {
                            batteryDrainer.abortBatteryDrainer(context);
                        }
                    } catch (JSONException ignored) {
                    }
                }
            });
        }
    }

    /**
     * Hands the command to FactoryResetObject together with the promise, the event id and
     * isFactoryReset, and that object takes over the reply.
     */
    public void executeFactoryReset(short type, JSONArray val, Promise promise, boolean isFactoryReset, int diagnosticsEventId) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Factory Reset \\ Wipe"));

        try {
            new FactoryResetObject(type, diagnosticsEventId, promise, mContext, isFactoryReset).execute();
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeFactoryReset): " + e));
        }
    }

    /**
     * Opens the system device-info settings screen, where the user carries on with the update.
     * Because of that, a successful launch reports continueOnDevice rather than success.
     */
    public void executeOTAUpdate(short type, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing OTA Update"));
        ResultCode resultCode = ResultCode.generalError;
        String errval = "";
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            Intent intent = new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK is needed because mContext may not be an Activity, and
            // starting an activity from a non-Activity context requires it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
                // If startActivity throws, the inner catch keeps generalError, and the reply is
                // still built and sent.
                resultCode = ResultCode.continueOnDevice;
            } catch (Exception e) {
                Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeOTAUpdate) - startActivity: " + e));
            }
            obj.put("type", type);
            obj.put("value", errval);
            obj.put("errorCode", resultCode.ordinal());
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeOTAUpdate): " + e));
        } finally {
            promise.resolve(result);
        }
    }

    /**
     * Arguments are positional: [0] is the host to ping and [1] is the optional ping count.
     * PingTest receives the promise and replies when it finishes.
     */
    public void executePingTest(short type, JSONArray val, Promise promise, int diagnosticsEventId) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Ping Test"));
        try {
            String pingHost = null;
            int pingNum = 0;
            if (val != null) {
                pingHost = val.getJSONObject(0).getString("value");
            }
            // A missing, zero or negative count becomes 1. For example, [host] gives 1, [host, 0]
            // gives 1 and [host, 4] gives 4.
            pingNum = val.length() > 1 ? val.getJSONObject(1).getInt("value") : 0;
            if (val.length() <= 1 || pingNum <= 0) {
                pingNum = 1;
            }
            new PingTest(type, diagnosticsEventId, promise, mContext, pingHost, pingNum).execute();
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executePingTest): " + e));
            // Any failure in parsing or in starting the test resolves an empty object, so the
            // caller is not left waiting.
            promise.resolve(new JSONObject());
        }
    }

    /**
     * Launches the CaptureQR scanner activity and resolves with the decoded text when it returns.
     * Arguments are positional: [0] is the description text, [1] is the action-bar visibility,
     * which defaults to true, and [2] is the title.
     */
    public void executeScan(final short nType, JSONArray val, final Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing QR code scan"));
        try {
            Intent intent = new Intent(mContext, CaptureQR.class);
            String QRtextDesc = "";
            if (val != null && val.length() > 0)
                QRtextDesc = val.getJSONObject(0).getString("value");
            intent.putExtra("QRtextDesc", QRtextDesc);

            boolean actionbarVisible = true;
            if (val != null && val.length() > 1)
                actionbarVisible = val.getJSONObject(1).getBoolean("value");
            intent.putExtra("actionbarVisible", actionbarVisible);

            // The title defaults to Boolean true and becomes a String only when a third argument
            // is sent, which is why the variable is typed Serializable. CaptureQR receives either
            // kind under "QRTitle".
            Serializable qrTitleToShow = true;
            if (val != null && val.length() > 2)
                qrTitleToShow = val.getJSONObject(2).getString("value");

            intent.putExtra("QRTitle", qrTitleToShow);

            // These extras limit the scanner to QR codes and let it follow device rotation.
            intent.putExtra("SCAN_FORMATS", "QR_CODE");
            intent.putExtra("SCAN_ORIENTATION_LOCKED", false);

            // Remove the prompt
            intent.putExtra("PROMPT_MESSAGE", "");

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // startActivityForResult returns an int handle for the launched scanner, kept so the
            // stop listener below can cancel it. The callback runs when the scanner returns its
            // result.
            final int activityContext = ActivityForResult.startActivityForResult(mContext, intent, new ActivityForResult.ActivityResultRunnable() {
                @Override
                public void run(int resultCode, Intent data) {
                    ResultCode code;
                    JSONObject obj = new JSONObject();
                    JSONObject result = new JSONObject();
                    IntentResult res;

                    res = IntentIntegrator.parseActivityResult(resultCode, data);

                    String contents = res.getContents();
                    // Null contents, such as from a cancelled scan, is reported as generalError.
                    // Otherwise the decoded text goes out as value with success.
                    code = contents == null ? ResultCode.generalError : ResultCode.success;

                    try {
                        obj.put("type", nType);
                        obj.put("value", contents);
                        obj.put("errorCode", code.ordinal());
                        result.put("result", obj);
                    } catch (Exception e) {
                        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeScan): " + e));
                    }

                    promise.resolve(result);
                }
            });

            // The scan is cancelled through the handle returned by startActivityForResult when the
            // UI sends the notification named "stop", as for drainBattery.
            promise.addEventListener(new Trigger() {
                @Override
                public void onTrigger(Object data) {
                    try {
                        JSONObject jsonData = (JSONObject) data;
                        if (jsonData.getJSONObject("notification").getString("name").equals("stop")) {
                            ActivityForResult.cancel(getContext(ExecuteInternal.this), activityContext);
                        }
                    } catch (Exception ignored) { }
                }
            });
        } catch (Exception e) {
            // Failure to build or start the scan intent resolves an empty object.
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeScan): " + e));
            promise.resolve(new JSONObject());
        }

    }

    /**
     * Static accessor for an instance's context, called from the anonymous stop listener in
     * executeScan.
     */
    public static Context getContext(ExecuteInternal self)
    {
        return self.mContext;
    }

    /**
     * Opens a Play Store web search for the first argument's text with ACTION_VIEW. URLEncoder
     * turns "photo editor" into "photo+editor", giving ".../search?q=photo+editor".
     */
    public void executeSearchMarket(short type, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Search Market"));
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            String searchText = null;
            if (val != null) {
                searchText = val.getJSONObject(0).getString("value");
            }
            String url = "https://play.google.com/store/search?q=" + URLEncoder.encode(searchText, "UTF-8");

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            } else {
                //noinspection deprecation
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            }
            mContext.startActivity(intent);

            obj.put("type", type);
            obj.put("value", "");
            // The errorCode here is a fixed 3 once the activity has started, not a value taken
            // from ResultCode.
            obj.put("errorCode", 3);
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeSearchMarket): " + e));
        } finally {
            promise.resolve(result);
        }
    }

    /**
     * Replies straight away with errorCode 2 and an empty value; no process is touched here.
     */
    public void executeSystemCloseProcess(short type, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Close Process"));
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            String errval = "";

            obj.put("value", errval);
            obj.put("errorCode", 2);
            obj.put("type", type);
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeSystemCloseProcess): " + e));
        } finally {
            promise.resolve(result);
        }
    }

    /**
     * Opens the system uninstall confirmation for the package named in the first argument, and the
     * removal itself is left to the user. When ApplicationUtils returns true, the reply is
     * continueOnDevice; otherwise it is generalError.
     */
    public void executeUninstallPackage(short type, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Uninstall Package"));
        ResultCode resultCode = ResultCode.generalError;
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            String packageName = null;

            if (val != null) {
                packageName = val.getJSONObject(0).getString("value");
            }

            boolean isUninstallReceiveBroadcast = ApplicationUtils.StartAppUninstallationScreen(mContext, packageName);

            if (isUninstallReceiveBroadcast) {
                resultCode = ResultCode.continueOnDevice;
            }

            obj.put("type", type);
            obj.put("value", "");
            obj.put("errorCode", resultCode.ordinal());
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeUninstallPackage): " + e));
        } finally {
            promise.resolve(result);
        }
    }

    /**
     * Looks up location and address data through LocationHelper and resolves with it. This method
     * blocks the calling thread until the lookup finishes.
     */
    public void getAddressInfo(Context context, short nType, JSONArray val, Promise promise) {
        int timeout = 10000;
        try {
            // The timeout is read from the first argument's value.timeout. For example,
            // [{"value":{"timeout":5000}}] gives 5000, and any missing piece keeps the 10000
            // default.
            timeout = val.length() > 0 ? val.getJSONObject(0).getJSONObject("value").getInt("timeout") : timeout;
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[getAddressInfo] failed to get timeout value from json " + e));
        }

        final int valueToTimeout = timeout;
        final JSONObject res = new JSONObject();
        JSONObject returnRes = new JSONObject();
        final Object lock = new Object();
        Callable<JSONObject> callable = new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws InterruptedException {
                // The worker holds lock while it creates LocationHelper and then waits on it.
                // Because the helper is created inside the block, a notify that LocationHelper
                // sends under the same lock cannot arrive before wait starts. LocationHelper is
                // the only other code given this lock.
                synchronized (lock) {
                    LocationHelper locationHelper = new LocationHelper(context, lock, valueToTimeout);
                    lock.wait();
                }
                try {

                    // The result is read from LocationHelper's static returnResult after the wait
                    // ends. If "status" is missing, get throws, and res goes back without
                    // errorCode.
                    JSONObject locationTmp = LocationHelper.returnResult();
                    res.put("type", nType);
                    res.put("value", locationTmp);
                    // errorCode is 0 only when status equals Boolean true. Any other value,
                    // including false or the string "true", gives 1.
                    res.put("errorCode", !(locationTmp.get("status").equals(true)) ? 1 : 0);

                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format("[ExecuteInternal][getAddressInfo1] Exception: " + e));
                }
                return res;
            }
        };
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // get blocks until the callable returns, so the single-thread executor only moves the wait
        // onto another thread. shutdown lets that thread exit after its one task.
        Future<JSONObject> returnValue = executor.submit(callable);
        executor.shutdown();

        try {
            returnRes = returnValue.get();
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ExecuteInternal][getAddressInfo2] Exception: " + e));
        }
        // If the task fails or is interrupted, returnRes is still the empty object created above.
        promise.resolve(returnRes);
    }

    /**
     * Returns a map from package name to a Base64 PNG of that app's icon, for a list of names in
     * the first argument's value. errorCode starts at 1 and becomes 0 only when the whole loop
     * completes.
     */
    public void getApplicationIcons(short type, JSONArray val, Promise promise) {
        JSONObject obj = new JSONObject();
        JSONObject value = new JSONObject();

        PackageManager pm = mContext.getPackageManager();
        Drawable icon = null;

        try {
            obj.put("type", type);
            obj.put("errorCode", 1);
            JSONArray packageNameArray = new JSONArray();
            packageNameArray = val.getJSONObject(0).getJSONArray("value");

            for (int i = 0; i < packageNameArray.length(); i++) {
                Bitmap bmp;
                String packageName = packageNameArray.getString(i);

                // Null or empty names are skipped and get no key in the map.
                if (packageName != null && !packageName.isEmpty()) {
                    try {
                        // A package that cannot be found is recorded with an empty string, so the
                        // caller still sees a key for every name it asked for.
                        icon = pm.getApplicationIcon(packageName);
                    } catch (Exception e) {
                        Log.e("mce", MessageFormatter.format("[ExecuteInternal][getApplicationIcons] failed to get application icon for package" + packageName + "(" + e + "). adding empty string."));
                        value.put(packageName, "");
                        continue;
                    }

                    // Before Android O the icon's bitmap is taken directly from the
                    // BitmapDrawable. From O on, the icon is drawn onto a new bitmap, because
                    // icons may be other Drawable types.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        bmp = ((BitmapDrawable) icon).getBitmap();
                    } else {
                        bmp = getBitmapFromDrawable(icon);
                    }
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 0 is ignored.
                    bmp.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
                    byte[] byteArray = byteArrayOutputStream.toByteArray();
                    // Base64.DEFAULT inserts line breaks into longer outputs, so the caller
                    // receives wrapped text.
                    String encoded = Base64.encodeToString(byteArray, 0, byteArray.length, Base64.DEFAULT);

                    value.put(packageName, encoded);
                }
            }
            obj.put("value", value);
            obj.put("errorCode", 0);
        } catch (Exception e) {
            // A failure inside the loop leaves errorCode at 1 and leaves value out entirely, so
            // icons already encoded are lost.
            Log.e("mce", MessageFormatter.format("[ExecuteInternal][getApplicationIcons] EXCEPTION: " + e));
        }

        promise.resolve(obj);
    }

    /**
     * Puts the count array from the FilesLister singleton under "result", with type, an empty
     * value and errorCode 0 at top level.
     */
    public void getMultimedia(short type, JSONArray val, Promise promise) {
        JSONObject result = new JSONObject();

        try {
            FilesLister filesLister = FilesLister.getInstance();
            JSONArray value = filesLister.getCount();
            result.put("type", type);
            result.put("value", "");
            result.put("errorCode", 0);
            result.put("result", value);
        } catch (JSONException e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (getMultimedia): " + e));
        }

        promise.resolve(result);
    }

    /**
     * Toggles the recent-apps screen through hidden platform APIs by reflection. It fetches the
     * "statusbar" binder from android.os.ServiceManager and loads the class named by the binder's
     * interface descriptor. It then calls asInterface on that class's first nested class and
     * invokes toggleRecentApps on the returned object.
     */
    public void launchRecentApps(short type, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing launchRecentApps"));
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMtd = serviceManagerClass.getMethod("getService", String.class);
            // getService is static, so the receiver passed to invoke is ignored.
            IBinder retbinder = (IBinder) getServiceMtd.invoke(serviceManagerClass, "statusbar");
            Class<?> statusbarClass = Class.forName(retbinder.getInterfaceDescriptor());
            Class<?> statusbarNestedClass = statusbarClass.getClasses()[0];
            Method asInterfaceMtd = statusbarNestedClass.getMethod("asInterface", IBinder.class);
            Object statusbarObj = asInterfaceMtd.invoke(null, retbinder);
            Method clearMtd = statusbarClass.getMethod("toggleRecentApps");
            // setAccessible lets the call go through even if the method is not accessible from
            // this class.
            clearMtd.setAccessible(true);
            clearMtd.invoke(statusbarObj);

            // This reply carries the command under "key" with a fixed errorCode 1. On any
            // reflection failure, the result stays empty.
            obj.put("key", type);
            obj.put("value", "");
            obj.put("errorCode", 1);
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (launchRecentApps): " + e));
        } finally {
            promise.resolve(result);
        }
    }

    /**
     * Opens this app's own page in the system app-details settings. It resolves with null when
     * that screen returns, whatever result it gives.
     */
    public void openAppSettings(short type, JSONArray val, final Promise promise) {
        Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mContext.getPackageName(), null);
        settingIntent.setData(uri);
        ActivityForResult.startActivityForResult(mContext, settingIntent, new ActivityForResult.ActivityResultRunnable() {
            @Override
            public void run(int requestCode, Intent data) {
                promise.resolve(null);
            }
        });
    }

    public void openApplicationByPackageName(short nType, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal][openApplication] Opening application by name"));
        JSONObject result = new JSONObject();

        try {
            result.put("type", nType);
            String packageName = val.getJSONObject(0).getString("value").trim();
            Log.d("mce", MessageFormatter.format("[ExecuteInternal][openApplication] packageName: " + packageName));

            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry. That case is reported as errorCode 1, and nothing is started.
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);

            if (intent != null) {
                Log.e("mce", MessageFormatter.format("[ExecuteInternal][openApplication] valid launch intent, starting"));
                mContext.startActivity(intent);
                result.put("errorCode", 0);
                Log.e("mce", MessageFormatter.format("[ExecuteInternal][openApplication] application started"));
            } else {
                Log.e("mce", MessageFormatter.format("[ExecuteInternal][openApplication] invalid launch intent"));
                result.put("errorCode", 1);
            }

            promise.resolve(result);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ExecuteInternal][openApplication] Exception: " + e));
            // type is added to result first, so a failure still returns it, though without
            // errorCode.
            promise.resolve(result);
        }
    }

    public void openApplicationInfo(short nType, JSONArray val, Promise promise) {
        JSONObject result = new JSONObject();

        try {
            String packageName = val.getJSONObject(0).getString("value").trim();
            // The reply holds only errorCode: 0 when ApplicationUtils opened the details screen,
            // or generalError's ordinal otherwise.
            boolean isOpened = ApplicationUtils.StartAppDetailsScreen(mContext, packageName);
            int errorCode = isOpened ? 0 : ResultCode.generalError.ordinal();
            result.put("errorCode", errorCode);
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ExecuteInternal][openApplicationInfo] Exception: " + e));
        }

        promise.resolve(result);
    }

    /**
     * Opens the given URL directly when it is non-empty. Otherwise it finds the activity that
     * would handle an http link and launches it with ACTION_MAIN, bringing up the default browser
     * without a page.
     */
    public void openBrowser(short type, JSONArray val, Promise promise) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing openBrowser"));
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        try {
            String url = null;
            if (val != null) {
                url = val.getJSONObject(0).getString("value");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (url != null && !url.isEmpty()) {
                mContext.startActivity(intent);
            } else {
                final PackageManager packageManager = mContext.getPackageManager();
                // The google.com address only serves to find the browser activity and is never
                // opened itself.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                ActivityInfo resolveInfo = browserIntent.resolveActivityInfo(packageManager, 0);

                Intent launchIntent = new Intent(Intent.ACTION_MAIN);
                // If no activity handles the link, resolveInfo is null, and the exception path
                // resolves an empty result.
                launchIntent.setClassName(resolveInfo.packageName, resolveInfo.name);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
            }
            // This reply, like launchRecentApps, uses "key" and a fixed errorCode 1.
            obj.put("key", type);
            obj.put("value", "");
            obj.put("errorCode", 1);
            result.put("result", obj);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (executeUninstallPackage): " + e));
        } finally {
            promise.resolve(result);
        }
    }

    public void openDialer(short type, JSONArray val, Promise promise) {
        JSONObject resultRes = new JSONObject();
        ResultCode result = ResultCode.generalError;
        try {
            resultRes.put("type", type);
            resultRes.put("value", "");
            String number = val.getJSONObject(0).getString("value");

            if (number != null) {
                // ACTION_DIAL only fills the number into the dialer, and the user has to press
                // call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + number));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(callIntent);
                result = ResultCode.success;
            }
            // errorCode is written only after the dialer starts; a failure before that leaves type
            // and value without errorCode.
            resultRes.put("errorCode", result.ordinal());
        } catch (Exception e) {
            Log.e("mce", MessageFormatter.format("[ExecuteInternal][openDialer] Exception while parsing params: " + e));
        }

        promise.resolve(resultRes);
    }

    public void resetApn(short type, JSONArray val, Promise promise) {
        ResultCode resultCode = ResultCode.generalError;
        String errval = "";
        JSONObject result = new JSONObject();
        JSONObject obj = new JSONObject();
        try {

            // The delete on the carriers restore URI is the only action taken. The reply is
            // success only when the provider reports more than zero affected rows, and a thrown
            // exception, such as a SecurityException, leaves generalError.
            Uri uri = Uri.parse("content://telephony/carriers/restore");
            int numRowsAffected = mContext.getContentResolver().delete(uri, null, null);
            if (numRowsAffected > 0) {
                resultCode = ResultCode.success;
            }
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (resetApn): " + e));
        }

        // The reply is built in its own try, so a failed delete still produces a complete {type,
        // value, errorCode} result.
        try {
            obj.put("type", type);
            obj.put("value", errval);
            obj.put("errorCode", resultCode.ordinal());
            result.put("result", obj);
        } catch (JSONException e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (resetApn): " + e));
        }

        promise.resolve(result);
    }

    /**
     * Starts a diagnostic test through DianogsticsHandler, which is given the promise and the
     * event id and replies itself. Arguments are positional: [0] is the test name and [1] is a
     * config array that JSONUtils.flattenJSON merges into one object.
     */
    public void startDiagnosticTest(short type, JSONArray val, Promise promise, int diagnosticsEventId) {
        Log.d("mce", MessageFormatter.format("[ExecuteInternal] Executing Diagnostic Test"));
        try {
            // Open system dialogs are closed before the test starts.
            ApplicationUtils.CloseSystemDialogs(mContext);
            String test = null;
            JSONObject config = null;
            if (val != null) {
                test = val.length() > 0 ? val.getJSONObject(0).getString("value") : null;
                config = val.length() > 1 ? JSONUtils.flattenJSON(val.getJSONObject(1).getJSONArray("value")) : null;
            }
            // type 2 requests an automatic skip by adding fakeSkip true to the config. This only
            // happens when a config was sent; without one, the test runs with no flag.
            if (type == 2 && config != null) {
                Log.d("mce", MessageFormatter.format("[ExecuteInternal] Auto skipping the test as requested by user"));
                config.put("fakeSkip", true);
            }
            new DianogsticsHandler(type, diagnosticsEventId, mContext, promise, test, config);
        } catch (Exception e) {
            Log.d("mce", MessageFormatter.format("[ExecuteInternal] Exception (startDiagnosticTest): " + e));
            // Any failure before the handler is created resolves an empty object.
            promise.resolve(new JSONObject());
        }
    }

    public void startTransfer(Context context, short nType, JSONArray val, Promise promise) {
        try {

            // run the optional method only if it exists:
            Class<?> helper = Class.forName("com.dortatix.framework.external.Web2Go");
            // The target must be a public static method with exactly the parameters (Context,
            // Activity, JSONArray, Promise). If the class or method is missing, an empty result is
            // resolved.
            Method setter = helper.getMethod(
                    "startTransfer",
                    new Class[]{
                            Context.class,
                            android.app.Activity.class,
                            JSONArray.class,
                            Promise.class
                    }
            );

            // FrameworkHostService.currentActivity is passed as the Activity argument, and the
            // promise is handed over for the target to resolve. A null receiver works only because
            // the method is static.
            setter.invoke(null, new Object[]{context, FrameworkHostService.currentActivity, val, promise});
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            Log.e("mce", MessageFormatter.format("[ExecuteInternal][startTransfer] EXCEPTION: " + e));
            // An exception thrown inside the target also arrives here, as
            // InvocationTargetException, and likewise resolves an empty result.
            promise.resolve(new JSONObject());
        }
    }

    /**
     * Asks for the usage-stats permission through PermissionManager, passing true and no
     * instruction sequences. It resolves with errorCode 0 once PermissionManager resolves,
     * whatever the user chose, because unlike assertPermissions the outcome is not passed on.
     */
    public void startUsageStatsPermissionScreen(short keyCode, JSONArray val, Promise promise) {
        final JSONObject res = new JSONObject();
        PermissionManager.RequestPackageUsageStatsPermission(
                mContext,
                true,
                null,
                null
        ).addResolveListener(new Trigger() {
            @Override
            public void onTrigger(Object result) {
                try {
                    res.put("type", keyCode);
                    res.put("errorCode", 0);
                } catch (JSONException e) {
                    Log.e("mce", MessageFormatter.format("[ExecuteInternal][startUsageStatsPermissionScreen] Exception: " + e));
                }
                promise.resolve(res);
            }
        });
    }
}
