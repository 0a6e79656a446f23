/*
 * Runs one diagnostic test, chosen by enum name, through a test factory found by reflection, and
 * reports its outcome as JSON through the inherited EnqueueResult. Execute resolves the factory's
 * two static methods once into shared static fields and looks up the test class. It then takes one
 * of three paths: it enqueues an immediate ABORTED result, or it shows a preview activity and
 * waits for that activity's local broadcast, or it starts the test at once. StartTestThread builds
 * the test on a new thread, and its DiagnosticsEvents handlers turn done events into results, show
 * ask requests as alert dialogs, and forward other sends and posts through Enqueue. The alert
 * field is shared by these handlers and holds the latest dialog, so the done handler can dismiss
 * it.
 */
package com.dortatix.framework.services.device.helpers.diagnostics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import com.dortatix.framework.services.device.helpers.TestObject;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsProxy;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsTestEnum;
import com.dortatix.mceiotraceagent.diagnostics.EventHandler;


import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.UUID;

import logging.MessageFormatter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

/**
 * Uses the inherited m_ctxContext to start activities and to reach LocalBroadcastManager. It uses
 * the inherited m_nContext to tag the preview intent, the preview's broadcast action, the
 * DiagnosticsEvents instance and the test constructor's first argument.
 */
public class DianogsticsHandler extends TestObject
{
    // No initialisers: TestObject's constructor runs Execute, which registers the preview receiver,
    // before this class's field initialisers would run and erase it.
    private BroadcastReceiver m_previewBroadcastReceiver;
    /**
     * Set once the preview receiver is unregistered, by the receiver itself, by StartTestThread or
     * through markUnregistered. StartTestThread checks it so it does not unregister the receiver a
     * second time.
     */
    private boolean m_bUnregistered;
    /**
     * Holds the most recent ask dialog, read and written through the static getAlert and setAlert.
     * Each new ask replaces the reference, and the done handler dismisses whatever it points to if
     * that dialog is still showing.
     */
    private AlertDialog alert;
    /**
     * Lock shared by all instances, held while the two factory methods are looked up, so
     * concurrent Execute calls do not resolve them at the same time.
     */
    static Object m_objFactoryWaiter = new Object();
    /**
     * Cached handle to the factory's GetDiagnosticsTest. It is null until a lookup succeeds, and
     * it stays null after a failed lookup, so the next Execute tries again.
     */
    static Method m_diagFactory_GetDiagnosticsTest = null;
    /**
     * Cached handle to the factory's isTestFullScreenTest, resolved and retried in the same way as
     * the handle above.
     */
    static Method m_diagFactory_IsFullScreenTest = null;
    /**
     * Context taken from the latest ask payload. It is static, so every instance shares it, and a
     * payload without its own "context" falls back to it.
     */
    static Context m_ctx;

    /**
     * Passes every argument straight to TestObject; per the note on the fields, that constructor
     * is what runs Execute.
     */
    public DianogsticsHandler(short nType, int nContext, Context ctxContext, Promise promiseCallback, Object... additionalArguments) {
        super(nType, nContext, ctxContext, promiseCallback, additionalArguments);
    }

    /**
     * Invokes the cached method with a null receiver, so the target must be static. Any failure
     * returns null, including a handle that was never resolved, because invoke on a null Method
     * throws a NullPointerException that the catch absorbs. A null result makes Execute return
     * false.
     */
    private Class<?> GetDiagnosticsTest(DiagnosticsTestEnum enmTest) {
        Class<?> cResult = null;
        try {
            cResult = (Class<?>) m_diagFactory_GetDiagnosticsTest.invoke(null, enmTest);
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (GetDiagnosticsTest) Exception: " + ex));
        }
        return cResult;
    }


    /**
     * Unboxes the factory's answer. Any failure, including an unresolved handle, yields false, so
     * the test is then treated as not full-screen and gets no showBottomToolbar flag.
     */
    private boolean isTestFullScreenTest(DiagnosticsTestEnum enmTest) {
        boolean bResult = false;
        try {
            bResult = (boolean) m_diagFactory_IsFullScreenTest.invoke(null, enmTest);
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (isTestFullScreenTest) Exception: " + ex));
        }
        return bResult;
    }

    /* ************************************
     *                                    *
     *                Execute             *
     *                                    *
     ************************************ */
    @Override public boolean Execute(Object... oParams)
    {
        // Execute returns true once the test class is found and the chosen path starts without
        // throwing, and the fakeSkip path counts as success. It returns false for a missing name
        // or a missing class, and nothing is enqueued in those two cases. It also returns false
        // when an exception is thrown, after a CANCELED result has been enqueued.
        String testName = null;
        boolean bResult = true;
        boolean bReturn = false;

        Log.d("mce", MessageFormatter.format("[DianogsticsHandler] Called Execute on handler"));

        // Inside the lock, each missing handle is looked up and then Prepare is invoked. If
        // Prepare throws, the handle has already been stored, so it stays set for later calls.
        synchronized(m_objFactoryWaiter) {
            if (m_diagFactory_GetDiagnosticsTest == null) {
                try {
                    // The factory is located by name at run time. If the class is absent,
                    // ClassNotFoundException is logged and the handle stays null.
                    Class<?> cFactory = Class.forName("com.dortatix.diagnostics.DiagnosticsTestFactory");
                    m_diagFactory_GetDiagnosticsTest = cFactory.getDeclaredMethod("GetDiagnosticsTest", DiagnosticsTestEnum.class);
                    // The null parameter list selects the no-argument Prepare, and the null
                    // receiver calls it as a static method.
                    cFactory.getMethod("Prepare", null).invoke(null);
                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (Execute) Failed initiating DiagnosticsTestFactory1: " + ex));
                }
            }

            if (m_diagFactory_IsFullScreenTest == null) {
                try {
                    Class<?> cFactory = Class.forName("com.dortatix.diagnostics.DiagnosticsTestFactory");
                    m_diagFactory_IsFullScreenTest = cFactory.getDeclaredMethod("isTestFullScreenTest", DiagnosticsTestEnum.class);
                    cFactory.getMethod("Prepare", null).invoke(null);
                } catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (Execute) Failed initiating DiagnosticsTestFactory2: " + ex));
                }
            }
        }

        // The first parameter must be the test's enum name as a String. A non-String fails the
        // cast below, leaves testName null, and Execute returns false without enqueuing anything.
        if (oParams != null && oParams.length > 0 && oParams[0] != null)
        {
            try {
                testName = (String) oParams[0];
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (Execute) Params conversion error: " + ex));
            }
        }

        if (testName != null) {
            try {
                // valueOf is case-sensitive and throws on an unknown name. The outer catch then
                // enqueues CANCELED and Execute returns false.
                DiagnosticsTestEnum enumResult = DiagnosticsTestEnum.valueOf(testName);

                Class<?> cDiagTest = GetDiagnosticsTest(enumResult);
                if (cDiagTest != null) {

                    // The optional second parameter must be a JSONObject, otherwise the cast
                    // throws into the CANCELED catch. The caller's own object is used as it is, so
                    // the showBottomToolbar key added below is also seen by whoever passed it in.
                    JSONObject jsParams = (oParams != null && oParams.length > 1 && oParams[1] != null ? (JSONObject) oParams[1] : new JSONObject());
                    // optBoolean yields false when the key is absent, so both flags are off by
                    // default.
                    boolean bShowPreview = jsParams.optBoolean("showPreview");
                    final boolean bFakeSkip = jsParams.optBoolean("fakeSkip");
                    final Class<?> finalcDctDiagTest = cDiagTest;
                    final DiagnosticsTestEnum finalEnumResult = enumResult;

                    // The flag is added before either branch, so both the preview path and the
                    // direct path pass it on to the test.
                    if (isTestFullScreenTest(enumResult)) {
                        jsParams.put("showBottomToolbar", true);
                    }

                    // fakeSkip takes precedence over showPreview. It enqueues ABORTED without
                    // creating the test, and Execute still returns true.
                    if (bFakeSkip) {
                        JSONObject jsDiagResult = (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.ABORTED).build();
                        EnqueueResult(true, jsDiagResult);
                    } else if (bShowPreview) {
                        String previewInstructions = jsParams.optString("previewInstructions", "");
                        String testTitle = jsParams.optString("testTitle");
                        String categoryIcon = jsParams.optString("categoryIcon");
                        String previewImage = jsParams.optString("previewImage", "previewImage.svg");
                        // The fail button is shown unless the caller explicitly sets this key to
                        // false.
                        Boolean previewHasFailButton = jsParams.optBoolean("previewHasFailButton", true);
                        // HTML line breaks become CRLF so the instructions can be shown as plain
                        // text.
                        previewInstructions = previewInstructions.replace("<br/>", "\r\n");

                        // With no icon given, one is derived from the text before the first
                        // underscore. For example, "Audio_Speaker" gives "iconAudio.svg" and then
                        // "iconaudio.svg". A name with no underscore leaves the icon empty.
                        if (categoryIcon.length() == 0) {
                            int nIndexOfUnderScore = testName.indexOf("_");
                            if (nIndexOfUnderScore != -1) {
                                categoryIcon = "icon" + testName.substring(0, nIndexOfUnderScore) + ".svg";
                                categoryIcon = categoryIcon.toLowerCase();
                            }
                        }

                        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that may
                        // not be an activity. The preview is also kept out of recents and opens
                        // without animation.
                        Intent i = new Intent(m_ctxContext, DiagnosticsPreviewActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS|Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        // The same m_nContext value suffixes the receiver's action below, which
                        // ties the preview's answer to this handler's receiver.
                        i.putExtra("context", m_nContext);
                        i.putExtra("title", testTitle);
                        i.putExtra("icon", categoryIcon);
                        i.putExtra("image", previewImage);
                        i.putExtra("instructions", previewInstructions);
                        i.putExtra("previewHasFailButton", previewHasFailButton);
                        m_ctxContext.startActivity(i);

                        final JSONObject jsObjParamsFinal = jsParams;

                        // The receiver handles a single broadcast. It maps the preview's choice to
                        // a result or to a test start, then unregisters itself.
                        m_previewBroadcastReceiver = new BroadcastReceiver() {
                            @Override public void onReceive(Context context, Intent intent) {

                                // A missing result is treated as "continue"
                                short shResult = intent.getShortExtra("Result", (short) 3);
                                JSONObject jsResult = null;

                                try {
                                    // Codes: 3 starts the test, 0 is ABORTED, 2 is FAIL, 1 is
                                    // ABORTED with reason AbortAll, and 4 is ABORTED with reason
                                    // "Back key pressed". Any other code enqueues nothing, but the
                                    // receiver still unregisters.
                                    switch (shResult) {
                                        case 3:

                                            // StartTestThread sees m_bUnregistered still false
                                            // here, so it unregisters this receiver before
                                            // starting the test thread.
                                            StartTestThread(jsObjParamsFinal, finalcDctDiagTest, finalEnumResult);

                                            break;
                                        case 0:

                                            jsResult = (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.ABORTED).build();

                                            break;
                                        case 2:

                                            jsResult = (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.FAIL).build();

                                            break;
                                        case 1:
                                            JSONObject jsResultAbrtAll = (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.ABORTED).reason("AbortAll").build();
                                            // ParseReasonIntoResult moves the reason text into an
                                            // "extra" entry, in the same shape the done handler
                                            // uses.
                                            jsResult = ParseReasonIntoResult(jsResultAbrtAll);

                                            break;
                                        case 4:

                                            JSONObject jsReasonResult = (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.ABORTED).reason("Back key pressed").build();
                                            jsResult = ParseReasonIntoResult(jsReasonResult);

                                            break;
                                    }

                                    if (jsResult != null) {
                                        EnqueueResult(true, jsResult);
                                    }

                                } catch (Exception ex) {
                                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (Execute-onReceive) Exception caught in Preview Screen BroadcastReceiever " + ex));
                                }

                                // This runs after the switch, whether it succeeded, threw, or saw
                                // an unknown code, so the preview is acted on once at most.
                                LocalBroadcastManager.getInstance(m_ctxContext).unregisterReceiver(this);
                                m_bUnregistered = true;
                            }
                        };

                        // The action ends with m_nContext; for example, context 7 listens only for
                        // an action ending in "_Results7". Registration happens after
                        // startActivity returns.
                        LocalBroadcastManager.getInstance(m_ctxContext).registerReceiver(m_previewBroadcastReceiver, new IntentFilter("com.dortatix.framework.services.device.agent.com.com.mce.diagnostics.diagnostics.DiagnosticsPreviewActivity_Results" + m_nContext));

                    } else {
                        // With neither flag set, the test starts immediately and no receiver is
                        // registered.
                        StartTestThread(jsParams, cDiagTest, enumResult);
                    }
                }
                else
                    bResult = false;

                bReturn = bResult;
            }
            catch (Exception ex)
            {
                Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (Execute) Exception: " + ex));
                // Reached on an unknown enum name, a wrong second parameter type, a JSON error or
                // a failed activity start. It reports CANCELED and leaves bReturn false.
                EnqueueResult(true, (new DiagnosticsResultBuilder()).result(DiagnosticsResultBuilder.Results.CANCELED).build());
            }
        }

        return bReturn;
    }

    /**
     * Moves a non-empty "reason" into an "extra" array on the same object and returns that object.
     * For example, a result with reason AbortAll loses "reason" and gains extra [{name: reason,
     * type: text, value: AbortAll}]. Without a reason, the object comes back unchanged and has no
     * "extra" key.
     */
    public JSONObject ParseReasonIntoResult(JSONObject jsReasonResult) {
        try {
            JSONArray jsExtra = new JSONArray();

            if (!jsReasonResult.optString("reason").isEmpty()) {
                JSONObject extraValue = new JSONObject();
                extraValue.put("name", "reason");
                extraValue.put("type", "text");
                extraValue.put("value", jsReasonResult.get("reason"));
                jsReasonResult.remove("reason");

                jsExtra.put(extraValue);
                jsReasonResult.put("extra", jsExtra);
            }
        } catch (Exception ex) {
            Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (ParseReasonIntoResult) Exception: " + ex));
        }

        return jsReasonResult;
    }

    /**
     * First it unregisters any pending preview receiver. Then, on a new thread, it attaches an
     * OnReady handler and only afterwards constructs the test by reflection. The done, send and
     * post handlers and the Start call are set up only once the ready event arrives.
     */
    public void StartTestThread(JSONObject jsParams, Class<?> cDiagTest, DiagnosticsTestEnum enumResult) {
        final JSONObject jsParamsFinal = jsParams;
        final DiagnosticsTestEnum finalEnumResult = enumResult;
        final Class<?> finalcDctDiagTest = cDiagTest;

        // Guarantees the preview receiver cannot produce a second outcome once the test is
        // running. The flag is set before the call so the receiver's own unregister path is also
        // marked.
        if (m_previewBroadcastReceiver != null && !m_bUnregistered) {
            m_bUnregistered = true;
            LocalBroadcastManager.getInstance(m_ctxContext).unregisterReceiver(m_previewBroadcastReceiver);
        }

        (new Thread(new Runnable() {

            @Override public void run() {
                try {
                    // The test class needs a public constructor taking exactly (int,
                    // DiagnosticsTestEnum, Context). Otherwise the error is logged and no result
                    // is enqueued.
                    Constructor<?> ctorReflectedTest = finalcDctDiagTest.getConstructor(new Class[] { int.class, DiagnosticsTestEnum.class, Context.class });

                    // The events object is keyed by m_nContext, the same value later given to the
                    // test constructor as its first argument.
                    final DiagnosticsEvents diagEvents = new DiagnosticsEvents(m_nContext);
                    diagEvents.OnReady(new EventHandler() {

                        @Override public void onEvent(Object oData) {

                            diagEvents.OnDone(new EventHandler() {
                                @Override public void onEvent(Object oData) {
                                    final DiagnosticsEvents.DoneEvent doneEvent = (DiagnosticsEvents.DoneEvent) oData;
                                    JSONObject jsDone = doneEvent.doneParams;

                                    try {
                                        // Closes any ask dialog still open when the test finishes,
                                        // so it does not outlive the test.
                                        if(getAlert(DianogsticsHandler.this) != null && getAlert(DianogsticsHandler.this).isShowing()) {
                                            getAlert(DianogsticsHandler.this).dismiss();
                                        }
                                    } catch (Exception ex) {
                                        Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (StartTestThread) Exception while trying to dismisss dialog: " + ex));
                                    }

                                    // A null done payload is enqueued as it is, with no
                                    // conversion.
                                    if (jsDone != null) {
                                        try {
                                            JSONArray jsExtra = new JSONArray();

                                            // Only when "result" equals "value" is the value moved
                                            // into "extra". For example,
                                            // {"result":"value","value":"42"} becomes
                                            // {"result":"value","extra":[{"name":"value","type":"text","value":"42"}]}.
                                            // A missing "value" key makes getString throw.
                                            if (jsDone.optString("result").compareTo("value") == 0) {
                                                JSONObject extraValue = new JSONObject();
                                                extraValue.put("name", "value");
                                                extraValue.put("type", "text");
                                                extraValue.put("value", jsDone.getString("value"));
                                                jsDone.remove("value");

                                                jsExtra.put(extraValue);
                                            }

                                            // The reason is handled after the value, so when both
                                            // exist the extra array lists value first, then
                                            // reason.
                                            if (!jsDone.optString("reason").isEmpty()) {
                                                JSONObject extraValue = new JSONObject();
                                                extraValue.put("name", "reason");
                                                extraValue.put("type", "text");
                                                extraValue.put("value", jsDone.get("reason"));
                                                jsDone.remove("reason");

                                                jsExtra.put(extraValue);
                                            }

                                            // Any non-empty payload gets "extra", even as an empty
                                            // array. For example, {"result":"pass"} gains
                                            // "extra":[], while an empty {} stays empty.
                                            if (jsDone.length() > 0) {
                                                jsDone.put("extra", jsExtra);
                                            }

                                        } catch (JSONException jsE) {
                                            Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (StartTestThread) Exception: " + jsE));
                                        } finally {
                                            // The finally block enqueues even after a JSON error,
                                            // and the payload may by then already have lost its
                                            // "value" key.
                                            EnqueueResult(true, jsDone);
                                        }
                                    } else {
                                        EnqueueResult(true, jsDone);
                                    }
                                }
                            });

                            diagEvents.OnSend(new EventHandler() {

                                // Serves the Android 13+ back callback. It cancels and posts
                                // cancelBackKeyPressed only while the current dialog is showing.
                                private void cancelOnBackPressed(DiagnosticsEvents diagnosticsEvents) {
                                    if (getAlert(DianogsticsHandler.this) != null && getAlert(DianogsticsHandler.this).isShowing()) {
                                        getAlert(DianogsticsHandler.this).cancel();
                                        diagnosticsEvents.Post(DiagnosticsProxy.Notifications.cancelBackKeyPressed());
                                    }
                                }

                                @Override public void onEvent(Object oData) {
                                    final DiagnosticsEvents.SendEvent sendEvent = (DiagnosticsEvents.SendEvent) oData;
                                    JSONObject jsSend = sendEvent.send;
                                    final UUID senderID = sendEvent.id;

                                    // Only ask requests become dialogs; every other send is
                                    // forwarded unchanged.
                                    if (DiagnosticsProxy.Notifications.isAsk(jsSend)) {
                                        try {
                                            // A missing "args" object throws into the outer catch,
                                            // so no dialog is shown and no answer is sent. Title,
                                            // description and options each fall back to an empty
                                            // value on their own.
                                            JSONObject askPayload = jsSend.getJSONObject("args");
                                            JSONArray jsOptions = new JSONArray();
                                            String sTitle = "", sDescription = "";

                                            try {
                                                sTitle = askPayload.getString("title");
                                            } catch (Exception e) {
                                                Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) failed to get title: " + e));
                                            }

                                            try {
                                                sDescription = askPayload.getString("description");
                                            } catch (Exception e) {
                                                Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) failed to get description: " + e));
                                            }

                                            try {
                                                jsOptions = askPayload.getJSONArray("options");
                                            } catch (Exception e) {
                                                Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) failed to get options: " + e));
                                            }

                                            Context ctxAsk = m_ctx;
                                            try {
                                                // This ask's context is kept in a local, so asks on
                                                // other threads cannot change it before the dialog
                                                // is built. If the payload has no "context", the last
                                                // stored value is used, or null on the first ask.
                                                // A null context makes the builder fail, and the
                                                // catch below then shows no dialog and sends no
                                                // answer.
                                                ctxAsk = (Context) askPayload.get("context");
                                                m_ctx = ctxAsk;
                                            } catch (Exception e) {
                                                Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) failed to get context: " + e));
                                            }

                                            // Below P the builder gets an explicit theme:
                                            // THEME_TRADITIONAL below M, otherwise the fixed
                                            // resource id given here. From P on, the builder gets
                                            // no theme argument.
                                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                                int nThemeId = Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? AlertDialog.THEME_TRADITIONAL : 2131755260;
                                                AlertDialog.Builder diagDialogBuilder = new AlertDialog.Builder(ctxAsk, nThemeId);
                                                diagDialogBuilder.setTitle(sTitle);
                                                diagDialogBuilder.setMessage(sDescription);

                                                try {
                                                    // Only the first two options are used, as the
                                                    // positive and the negative button, and any further
                                                    // options are ignored. Each button sends its own
                                                    // option object back as the answer, addressed with
                                                    // this ask's senderID, and then dismisses the
                                                    // dialog.
                                                    if (jsOptions.length() > 0) {
                                                        final JSONObject jsOption = jsOptions.getJSONObject(0);
                                                        diagDialogBuilder.setPositiveButton(jsOption.getString("caption"), new DialogInterface.OnClickListener() {
                                                            @Override public void onClick(final DialogInterface dialog, int which) {
                                                                diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(jsOption), senderID);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) Exception1: " + e));
                                                }

                                                try {
                                                    if (jsOptions.length() > 1) {
                                                        final JSONObject jsOption = jsOptions.getJSONObject(1);
                                                        diagDialogBuilder.setNegativeButton(jsOption.getString("caption"), new DialogInterface.OnClickListener() {
                                                            @Override public void onClick(final DialogInterface dialog, int which) {
                                                                diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(jsOption), senderID);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) Exception2: " + e));
                                                }
                                                // Replaces the shared reference without dismissing
                                                // an earlier dialog that may still be open.
                                                setAlert(DianogsticsHandler.this, diagDialogBuilder.create());
                                            } else {
                                                AlertDialog.Builder diagDialogBuilder = new AlertDialog.Builder(ctxAsk);
                                                diagDialogBuilder.setTitle(sTitle);
                                                diagDialogBuilder.setMessage(sDescription);

                                                try {
                                                    // Same button mapping as the pre-P branch: option 0
                                                    // is positive, option 1 is negative, and each one
                                                    // answers with senderID.
                                                    if (jsOptions.length() > 0) {
                                                        final JSONObject jsOption = jsOptions.getJSONObject(0);
                                                        diagDialogBuilder.setPositiveButton(jsOption.getString("caption"), new DialogInterface.OnClickListener() {
                                                            @Override public void onClick(final DialogInterface dialog, int which) {
                                                                diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(jsOption), senderID);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) Exception1: " + e));
                                                }

                                                try {
                                                    if (jsOptions.length() > 1) {
                                                        final JSONObject jsOption = jsOptions.getJSONObject(1);
                                                        diagDialogBuilder.setNegativeButton(jsOption.getString("caption"), new DialogInterface.OnClickListener() {
                                                            @Override public void onClick(final DialogInterface dialog, int which) {
                                                                diagEvents.SendResponse(DiagnosticsProxy.Notifications.answer(jsOption), senderID);
                                                                dialog.dismiss();
                                                            }
                                                        });
                                                    }
                                                } catch (Exception e) {
                                                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) Exception2: " + e));
                                                }

                                                // The dialog built here also becomes the shared
                                                // alert that the window setup below and the done
                                                // handler use.
                                                setAlert(DianogsticsHandler.this, diagDialogBuilder.create());
                                            }

                                            // Window type: below M it is TYPE_PHONE. From O with
                                            // overlay permission it is TYPE_APPLICATION_OVERLAY,
                                            // since apps may not use TYPE_PHONE there. On M–N with
                                            // permission it is TYPE_PHONE. Without permission it
                                            // is TYPE_APPLICATION, which only shows if ctxAsk
                                            // carries an activity window token.
                                            getAlert(DianogsticsHandler.this).setCanceledOnTouchOutside(false);
                                            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                                getAlert(DianogsticsHandler.this).getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                                            }else {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(ctxAsk)) {
                                                    getAlert(DianogsticsHandler.this).getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                                                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Settings.canDrawOverlays(ctxAsk)) {
                                                    getAlert(DianogsticsHandler.this).getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
                                                } else {
                                                    getAlert(DianogsticsHandler.this).getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                                                }
                                            }
                                            // These flags let the dialog show over the lock
                                            // screen, wake the display and keep it on while the
                                            // ask is open.
                                            getAlert(DianogsticsHandler.this).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

                                            // Only the release of a BACK key that was not canceled
                                            // is consumed. It cancels the dialog and tells the
                                            // test through cancelBackKeyPressed, and every other
                                            // key event passes through.
                                            getAlert(DianogsticsHandler.this).setOnKeyListener(new DialogInterface.OnKeyListener() {
                                                @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                                        dialog.cancel();
                                                        diagEvents.Post(DiagnosticsProxy.Notifications.cancelBackKeyPressed());
                                                        return true;
                                                    }
                                                    return false;
                                                }
                                            });

                                            // From Android 13, back is also handled through the
                                            // dialog's OnBackInvokedDispatcher. The callback is
                                            // removed on dismiss so it does not stay registered
                                            // after the dialog closes.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                final OnBackInvokedCallback onBackInvokedCallback = () -> cancelOnBackPressed(diagEvents);

                                                getAlert(DianogsticsHandler.this).getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);

                                                getAlert(DianogsticsHandler.this).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        getAlert(DianogsticsHandler.this).getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
                                                    }
                                                });
                                            }

                                            getAlert(DianogsticsHandler.this).show();
                                        }  catch (Exception ex) {
                                            Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) Exception when asking user: " + ex));
                                        }
                                    } else {
                                        // Forwarded as it is (a send holds no result to convert):
                                        // the UI answers it by its "context" through diagnosticTestAnswer.
                                        Enqueue(false, jsSend);
                                    }
                                }
                            });

                            // A cancel notification from the test is answered by posting cancel()
                            // back through the same events object; other posts are forwarded.
                            diagEvents.OnPost(new EventHandler() {
                                @Override public void onEvent(Object oData) {
                                    final DiagnosticsEvents.PostEvent postEvent = (DiagnosticsEvents.PostEvent) oData;
                                    JSONObject jsPost = postEvent.post;

                                    if(DiagnosticsProxy.Notifications.isCancel(jsPost)) {
                                        diagEvents.Post(DiagnosticsProxy.Notifications.cancel());
                                    }
                                    else{
                                        Enqueue(false, jsPost);
                                    }
                                }
                            });

                            // Start receives the same parameter object, showBottomToolbar
                            // included, and runs only after all three handlers are attached.
                            diagEvents.Start(jsParamsFinal);
                        }

                    });

                    // The arguments match the constructor chosen above. An exception thrown inside
                    // the constructor comes back as InvocationTargetException, which is logged,
                    // and no result is enqueued.
                    ctorReflectedTest.newInstance(new Object[] {m_nContext, finalEnumResult, m_ctxContext});
                }
                catch (Exception ex) {
                    Log.e("mce", MessageFormatter.format("[DianogsticsHandler] (onEvent) \"Exception in starting Test: " + ex));
                }
            }
        })).start();
    }

    /**
     * The static accessors take the handler explicitly; the anonymous handlers call them with
     * DianogsticsHandler.this.
     */
    public static AlertDialog getAlert(DianogsticsHandler diagHandler) {
        return diagHandler.alert;
    }

    public static void setAlert(DianogsticsHandler diagHandler, AlertDialog alert) {
        diagHandler.alert = alert;
    }

    /**
     * Only sets the flag and does not unregister anything. A later StartTestThread then skips its
     * own unregister call.
     */
    public static void markUnregistered(DianogsticsHandler diagHandler) {
        diagHandler.m_bUnregistered = true;
    }
}
