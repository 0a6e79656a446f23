package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.AppHarness;
import com.dortatix.framework.services.notification.pushNotification.SharedPreferencesHandler;
import com.dortatix.sdk.SDKEventCallbackInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The bridge's jobs, from the app's start: requests, WebSocket, external flow, print, flow events, back key, permissions. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeTest.PrintingWebView.class)
public class BridgeTest {
    static final List<JSONObject> flowEvents = new ArrayList<>();
    static boolean printPages = true;
    private AppHarness harness;

    /** Chromium renders the page for print; here the adapter writes a one-line PDF, or no pages. Counts the environment hand-overs. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        static int environmentHandOvers;

        @Override
        @Implementation
        protected void loadUrl(String url) {
            environmentHandOvers += url.contains("callDoneLoadingParameters") ? 1 : 0;
            super.loadUrl(url);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes attributes, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                    callback.onLayoutFinished(null, true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                    try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
                        out.write("%PDF-1.4\n".getBytes());
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                    callback.onWriteFinished(printPages ? pages : new PageRange[0]);
                }
            };
        }
    }

    @Before
    public void launch() {
        harness = AppHarness.launch();
    }

    private void send(String context, String service, int command, String data) throws Exception {
        harness.bridge().request(new JSONObject().put("service", service).put("context", context)
                .put("request", new JSONObject().put("command", command).put("data", data)).toString());
    }

    private JSONObject reply(String context, String role, int nth) {
        JSONObject[] found = new JSONObject[1];
        harness.runUntil(() -> {
            int seen = 0;
            for (JSONObject reply : harness.replies) {
                if (context.equals(reply.optString("context")) && role.equals(reply.optString("role")) && ++seen == nth) {
                    found[0] = reply;
                    return true;
                }
            }
            return false;
        }, 10000);
        assertNotNull(context + " " + role, found[0]);
        return found[0];
    }

    @Test
    public void requestAnswersDoneAndErrorAndPreferencesGoToConfiguration() throws Exception {
        String set = "{\"configurationStoreName\":\"ui\",\"configurationStoreKey\":\"theme\",\"configurationStoreValue\":\"dark\",\"updateWebService\":false}";
        assertEquals("done", harness.request("preferences", 1, set).getString("role"));
        JSONObject got = harness.request("configuration", "0", "{\"configurationStoreName\":\"ui\",\"configurationStoreKey\":\"theme\"}");
        assertEquals("dark", got.getJSONObject("data").getString("value"));
        assertEquals("error", harness.request("configuration", 3, "{\"configurationStoreName\":\"absent\"}").getString("role"));

        // Malformed JSON, or a request without its parts, is logged and answered with nothing; the bridge goes on.
        int seen = harness.replies.size();
        harness.bridge().request("{not json");
        harness.bridge().request("{\"service\":\"configuration\",\"context\":\"c\"}");
        harness.step();
        assertEquals(seen, harness.replies.size());
        assertEquals("mce://", harness.request("applicationServer", 0, "{}").getJSONObject("data").getString("basePath"));
        // Data that is no JSON object reaches the service and is answered with an error.
        assertEquals("error", harness.request("configuration", 0, "not an object").getString("role"));
    }

    @Test
    public void webSocketClientGetsTheSameAnswers() throws Exception {
        List<String> messages = new ArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
        okhttp3.WebSocket socket = client.newWebSocket(new Request.Builder().url("ws://127.0.0.1:9898/").build(), new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                webSocket.send("{\"service\":\"applicationServer\",\"context\":\"ws-1\",\"request\":{\"command\":0,\"data\":\"{}\"}}");
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                synchronized (messages) {
                    messages.add(text);
                }
            }
        });
        assertTrue(harness.runUntil(() -> {
            synchronized (messages) {
                return !messages.isEmpty();
            }
        }, 10000));
        socket.close(1000, null);
        client.dispatcher().executorService().shutdown();
        JSONObject reply = new JSONObject(messages.get(0));
        assertEquals("ws-1", reply.getString("context"));
        assertEquals("done", reply.getString("role"));
        assertEquals("mce://", reply.getJSONObject("data").getString("basePath"));
    }

    @Test
    public void externalFlowRunsOnTheRegisteredRunnerUntilItsEndOrError() throws Exception {
        send("runner", "externalFlow", 1, "{}");
        // The service runs its calls on a pool: the run goes out once the runner's call is held.
        harness.runUntil(() -> !com.dortatix.framework.services.Service.getPromiseContextMap(
                com.dortatix.framework.kernel.ServiceManager.getService("externalFlow")).isEmpty(), 10000);
        send("run-1", "externalFlow", 0, "{\"flowParams\":{\"flow\":\"scan\"}}");
        JSONObject runFlow = reply("runner", "event", 1);
        assertEquals("runFlow", runFlow.getString("name"));
        assertEquals("scan", runFlow.getJSONObject("data").getString("flow"));
        harness.bridge().request("{\"service\":\"externalFlow\",\"role\":\"notify\",\"context\":\"runner\",\"name\":\"flowEnd\",\"notification\":{\"result\":\"ok\"}}");
        assertEquals("ok", reply("run-1", "done", 1).getJSONObject("data").getString("result"));

        send("run-2", "externalFlow", 0, "{\"flowParams\":{\"flow\":\"wipe\"}}");
        reply("runner", "event", 2);
        harness.bridge().request("{\"service\":\"externalFlow\",\"role\":\"notify\",\"context\":\"runner\",\"name\":\"flowError\",\"notification\":{\"code\":7}}");
        assertEquals(7, reply("run-2", "error", 1).getJSONObject("data").getInt("code"));
        // The runner's later replies do not reach the run that has already ended.
        harness.step();
        assertEquals(1, harness.replies.stream().filter(r -> "run-1".equals(r.optString("context"))).count());
    }

    @Test
    public void printWritesThePdfAndOffersToOpenIt() throws Exception {
        harness.bridge().downloadPDFFromHTML("42", "{\"fileName\":\"receipt.pdf\",\"title\":\"Saved\",\"message\":\"Open \",\"openButton\":\"Open\",\"cancelButton\":\"Later\"}");
        harness.step();

        assertEquals(1, harness.bridge().isDownloadPDFFromHTMLResolved("42"));
        assertEquals(0, harness.bridge().isDownloadPDFFromHTMLResolved("43"));
        File pdf = new File(harness.app.getExternalFilesDir("Download"), "receipt.pdf");
        assertEquals("%PDF-1.4\n", new String(Files.readAllBytes(pdf.toPath())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Open receipt.pdf?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(harness.app).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://app.mce.demo.fileprovider/download/receipt.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());

        printPages = false;
        harness.bridge().downloadPDFFromHTML("44", "{\"fileName\":\"empty.pdf\"}");
        printPages = true;
        assertEquals(-1, harness.bridge().isDownloadPDFFromHTMLResolved("44"));
    }

    @Test
    public void flowEventsReachTheListenersAddedThroughSdkEventHandler() throws Exception {
        flowEvents.clear();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        SDKEventCallbackInterface callback = flowEvents::add;
        broadcasts.sendBroadcast(new Intent("sdkEventHandler").putExtra("action", "addEventListener")
                .putExtra("eventName", "scanDone").putExtra("eventId", "e1").putExtra("funct", callback));
        harness.step();

        harness.bridge().flowEvent("{\"eventName\":\"scanDone\",\"data\":{\"count\":3}}");
        harness.step();
        assertEquals(1, flowEvents.size());
        assertEquals(3, flowEvents.get(0).getInt("count"));

        broadcasts.sendBroadcast(new Intent("sdkEventHandler").putExtra("action", "removeEventListener")
                .putExtra("eventName", "scanDone").putExtra("eventId", "e1"));
        harness.step();
        harness.bridge().flowEvent("{\"eventName\":\"scanDone\",\"data\":{\"count\":4}}");
        harness.step();
        assertEquals(1, flowEvents.size());
    }

    @Test
    public void pageLoadsBeforeTheFrameworkGetTheEnvironmentOnceItLoads() {
        WebView view = harness.app.webView;
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        harness.app.webView.frameworkAlreadyLoaded = false;
        client.onPageFinished(view, harness.pageUrl);
        client.onPageFinished(view, harness.pageUrl);
        PrintingWebView.environmentHandOvers = 0;
        LocalBroadcastManager.getInstance(harness.app).sendBroadcast(new Intent("frameworkLoaded"));
        harness.step();
        assertEquals(1, PrintingWebView.environmentHandOvers);
    }

    @Test
    public void backKeyGoesBackThenClosesUnlessTheUiDisabledIt() throws Exception {
        ShadowWebView web = shadowOf(harness.app.webView);
        web.setCanGoBack(true);
        harness.app.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());

        web.setCanGoBack(false);
        harness.app.onBackPressed();
        assertEquals("javascript:window.close()", web.getLastLoadedUrl());

        // as the display service's handleBackButtonBehavior(false) stores it
        SharedPreferencesHandler.saveBooleanValueInCache(harness.app, "setBackButtonDisabled", "disabled", true, false);
        harness.app.webView.loadUrl("about:blank");
        harness.app.onBackPressed();
        assertEquals("about:blank", web.getLastLoadedUrl());
    }

    @Test
    public void pagePermissionsFollowTheAppsOwnAndConsoleErrorsAreLogged() {
        WebChromeClient chrome = shadowOf(harness.app.webView).getWebChromeClient();
        String camera = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        String microphone = PermissionRequest.RESOURCE_AUDIO_CAPTURE;
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("file:///android_asset/web/index.html"); }
            public String[] getResources() { return new String[]{camera, microphone}; }
            public void grant(String[] resources) { answers.add(String.join(",", resources)); }
            public void deny() { answers.add("denied"); }
        };
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onPermissionRequest(request);
        chrome.onGeolocationPermissionsShowPrompt("o", (origin, allow, retain) -> answers.add("location " + allow));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onPermissionRequest(request);
        chrome.onGeolocationPermissionsShowPrompt("o", (origin, allow, retain) -> answers.add("location " + allow));
        assertEquals(List.of("denied", "location false", camera, "location true"), answers);

        chrome.onConsoleMessage(new android.webkit.ConsoleMessage("Uncaught ReferenceError: x", "index.html", 3, android.webkit.ConsoleMessage.MessageLevel.ERROR));
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("mce").stream().anyMatch(l -> l.msg.contains("ERROR: Uncaught ReferenceError: x Line: 3")));
    }
}
