package com.dortatix.framework.services.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.dortatix.framework.services.transfer.Sms.MmsReceiver;
import com.dortatix.framework.services.transfer.Sms.SmsReceiver;
import com.dortatix.framework.services.transfer.Sms.SmsResponseViaMessage;
import com.dortatix.framework.services.transfer.Sms.SmsSender;
import com.dortatix.framework.services.transfer.filetype.CallLogItem;
import com.dortatix.framework.services.transfer.filetype.ContactItem;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWifiInfo;

import promise.Promise;

/**
 * The app's Transfer service as one phone (called as the UI calls it), a second TransferLink as the
 * other phone, both on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Transfer transfer = new Transfer();

    @Before
    public void startService() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        transfer.setContext(context);
        Promise started = transfer.initialize((name, service) -> { });
        idleUntil(() -> !started.resolvedValues.isEmpty());
    }

    @Test
    public void receivesItemsFromTheOtherPhone() throws Exception {
        Call server = new Call(IPC.request.START_LINK_SERVER, "{\"types\":[0]}");
        assertEquals("ready", server.event(0).getString("name"));
        JSONObject details = (JSONObject) new Call(IPC.request.GET_LINK_DETAILS, "{}").result();
        assertEquals("127.0.0.1", details.getJSONObject("details").getString("address"));

        com.dortatix.framework.internals.Promise phone = new TransferLink(context).linkDevice(new TransferLinkDetails(details));
        BlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
        phone.onEvent(event -> results.add((JSONObject) event));
        assertEquals("ready", results.poll(10, TimeUnit.SECONDS).getString("name"));
        phone.notify(notification("transfer", new JSONArray()
                .put(new ContactItem("1", "Ada", new ArrayList<>(Arrays.asList("+111"))).toJSON().put("uuid", "c"))
                .put(new CallLogItem("2", "+222", 5, 1L, CallLogItem.CallLogType.IncomingCall.value).toJSON().put("uuid", "l"))));

        for (String uuid : new String[] {"c", "l"}) {
            JSONObject result = results.poll(10, TimeUnit.SECONDS).getJSONArray("data").getJSONObject(0);
            assertEquals(uuid, result.getString("uuid"));
            assertEquals(TransferableContentItemStatus.Ok.ordinal(), result.getInt("status"));
        }
        assertEquals("itemsArrived", server.event(1).getString("name"));
        assertEquals("l", server.event(2).getJSONObject("data").getString("uuid"));
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        assertEquals(3, resolver.getContentProviderOperations(ContactsContract.AUTHORITY).size());
        assertEquals(CallLog.Calls.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());

        server.promise.notify(notification("close", null));
        server.result();
        phone.notify(notification("close", null));
    }

    @Test
    public void sendsItemsToTheOtherPhone() throws Exception {
        TransferLink other = new TransferLink(context);
        com.dortatix.framework.internals.Promise phone = other.startLinkServer(new TransferLinkConnectionType[0]);
        BlockingQueue<JSONObject> arrived = new LinkedBlockingQueue<>();
        phone.onEvent(event -> arrived.add((JSONObject) event));
        assertEquals("ready", arrived.poll(10, TimeUnit.SECONDS).getString("name"));

        Call link = new Call(IPC.request.LINK_DEVICE, new JSONObject().put("linkDetails", other.getLinkDetails().toJSONObject()).toString());
        assertEquals("ready", link.event(0).getString("name"));
        link.promise.notify(notification("transfer", new JSONArray()
                .put(new CallLogItem("2", "+222", 5, 1L, CallLogItem.CallLogType.OutgoingCall.value).toJSON().put("uuid", "l"))));

        JSONObject result = link.event(1);
        assertEquals("transferResult", result.getString("name"));
        assertEquals(TransferableContentItemStatus.Ok.ordinal(), result.getJSONArray("data").getJSONObject(0).getInt("status"));
        assertEquals("itemsArrived", arrived.poll(10, TimeUnit.SECONDS).getString("name"));

        link.promise.notify(notification("close", null));
        link.result();
        phone.notify(notification("close", null));
        assertEquals(1, phone.resolvedValues.size());
    }

    @Test
    public void refusesLinksOtherThanLan() throws Exception {
        Call server = new Call(IPC.request.START_LINK_SERVER, "{\"types\":[1,3]}");
        idleUntil(() -> !server.promise.rejectedValues.isEmpty());
        assertEquals("None of the preferred types are supported", new JSONObject((String) server.promise.rejectedValues.get(0)).get("serviceResponse"));
        Call link = new Call(IPC.request.LINK_DEVICE, "{\"linkDetails\":{\"type\":2,\"details\":{}}}");
        idleUntil(() -> !link.promise.rejectedValues.isEmpty());
        assertEquals("Only LAN connection is currently supported", new JSONObject((String) link.promise.rejectedValues.get(0)).get("serviceResponse"));
    }

    @Test
    public void listsContentAndTheKindsItMayNotRead() throws Exception {
        MatrixCursor calls = new MatrixCursor(new String[] {"_id", "number", "duration", "date", "type"});
        calls.addRow(new Object[] {"7", "+333", 12, 1700000000000L, CallLog.Calls.MISSED_TYPE});
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new Provider(calls));
        ShadowContentResolver.registerProviderInternal("sms", new Provider(null));

        JSONArray items = new JSONArray(new Call(IPC.request.GET_CONTENT_LIST, "{\"types\":[2,1]}").result().toString());

        assertEquals(Transfer.SupportedTypes.CallLog.ordinal(), items.getJSONObject(0).getInt("type"));
        assertEquals("+333", items.getJSONObject(0).getJSONObject("details").getString("number"));
        assertEquals(Transfer.SupportedTypes.Sms.ordinal(), items.getJSONObject(1).getInt("type"));
        assertEquals(Transfer.ContentStatus.MissingPermission.ordinal(), items.getJSONObject(1).getInt("status"));
    }

    @Test
    public void declaresWhatTheDefaultSmsAppNeeds() {
        PackageManager pm = context.getPackageManager();
        assertEquals(SmsReceiver.class.getName(), pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0).get(0).activityInfo.name);
        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message");
        assertEquals(MmsReceiver.class.getName(), pm.queryBroadcastReceivers(mms, 0).get(0).activityInfo.name);
        assertEquals(SmsSender.class.getName(), pm.resolveActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+111")), 0).activityInfo.name);
        Intent respond = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:+111"));
        assertEquals(SmsResponseViaMessage.class.getName(), pm.queryIntentServices(respond, 0).get(0).serviceInfo.name);
    }

    private static JSONObject notification(String name, JSONArray items) throws Exception {
        return new JSONObject().put("name", "notify").put("notification", new JSONObject().put("name", name).put("notification", items));
    }

    /**
     * One request to the service; its replies arrive on the main looper as {"serviceResponse": ...} text.
     */
    private class Call {
        final Promise promise;
        final List<Object> events = new CopyOnWriteArrayList<>();

        Call(int command, String arguments) {
            promise = transfer.call(command, arguments);
            promise.addLatestListener(events::add);
        }

        JSONObject event(int index) throws Exception {
            idleUntil(() -> events.size() > index);
            return new JSONObject((String) events.get(index)).getJSONObject("serviceResponse");
        }

        Object result() throws Exception {
            idleUntil(() -> !promise.resolvedValues.isEmpty());
            return new JSONObject((String) promise.resolvedValues.get(0)).get("serviceResponse");
        }
    }

    private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("no reply in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
    }

    /**
     * A content provider that answers queries with the given rows, or refuses them without them.
     */
    private static class Provider extends ContentProvider {
        private final Cursor rows;

        Provider(Cursor rows) {
            this.rows = rows;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (rows == null) {
                throw new SecurityException("Permission denied");
            }
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
