package com.dortatix.framework.services.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.dortatix.framework.internals.DBHelper;
import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.DeviceBridge;
import com.dortatix.framework.services.transfer.Sms.MmsReceiver;
import com.dortatix.framework.services.transfer.Sms.SmsReceiver;
import com.dortatix.framework.services.transfer.Sms.SmsResponseViaMessage;
import com.dortatix.framework.services.transfer.Sms.SmsSender;
import com.dortatix.framework.services.transfer.filetype.CallLogItem;
import com.dortatix.framework.services.transfer.filetype.ContactItem;
import com.dortatix.framework.services.transfer.filetype.DocumentFile;
import com.dortatix.framework.services.transfer.filetype.MultimediaItem;
import com.dortatix.framework.services.transfer.filetype.SmsMessage;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The transfer jobs from the app's start through the bridge: the app's Transfer service is one phone,
 * a second TransferLink of the same code the other, both on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<JSONObject> otherPhone = new LinkedBlockingQueue<>();
    private DeviceBridge transfer;

    @Before
    public void launch() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        transfer = new DeviceBridge("transfer");
    }

    @Test
    public void receivesContactsMessagesCallsAndFiles() throws Exception {
        String server = transfer.open(IPC.request.START_LINK_SERVER, "{\"types\":[0]}");
        assertEquals("ready", event(server, 0).getString("name"));
        JSONObject details = new JSONObject(transfer.call(IPC.request.GET_LINK_DETAILS, "{}"));
        assertEquals("127.0.0.1", details.getJSONObject("details").getString("address"));

        Promise phone = new TransferLink(context).linkDevice(new TransferLinkDetails(details));
        phone.onEvent(event -> otherPhone.add((JSONObject) event));
        assertEquals("ready", next().getString("name"));
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        byte[] small = "a small photo".getBytes();
        byte[] large = bytes(100 * 1024 + 7);
        JSONArray items = new JSONArray()
                .put(new ContactItem("1", "Ada", new ArrayList<>(Arrays.asList("+111", "+222"))).toJSON().put("uuid", "contact"))
                .put(new SmsMessage("2", "+111", "hello", "1700000000000", 1, true).toJSON().put("uuid", "sms"))
                .put(new CallLogItem("3", "+222", 42, 1700000000000L, CallLogItem.CallLogType.MissedCall.value).toJSON().put("uuid", "call"))
                .put(new MultimediaItem("4", "photo.jpg", write("photo.jpg", small), small.length, Transfer.SupportedTypes.Images).toJSON().put("uuid", "photo"))
                .put(new DocumentFile("5", "report.pdf", write("report.pdf", large), large.length, "application/pdf").toJSON().put("uuid", "document"));
        phone.notify(new JSONObject().put("name", "transfer").put("notification", items));

        for (int i = 0; i < items.length(); i++) {
            JSONObject result = next().getJSONArray("data").getJSONObject(0);
            assertEquals(items.getJSONObject(i).getString("uuid"), result.getString("uuid"));
            assertEquals(TransferableContentItemStatus.Ok.ordinal(), result.getInt("status"));
            assertEquals(items.getJSONObject(i).getString("uuid"), event(server, i + 1).getJSONObject("data").getString("uuid"));
        }
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        assertEquals(4, resolver.getContentProviderOperations(ContactsContract.AUTHORITY).size());
        assertEquals(Telephony.Sms.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("hello", resolver.getInsertStatements().get(0).getContentValues().getAsString(Telephony.Sms.BODY));
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) resolver.getInsertStatements().get(1).getContentValues().getAsInteger(CallLog.Calls.TYPE));
        assertArrayEquals(small, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.jpg").toPath()));
        assertArrayEquals(large, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "report.pdf").toPath()));

        notify(server, "close", null);
        assertEquals("", transfer.reply(server, "done", 0));
        phone.notify(new JSONObject().put("name", "close"));
    }

    @Test
    public void sendsToTheOtherPhoneAndGetsEachItemsStatus() throws Exception {
        TransferLink other = new TransferLink(context);
        Promise phone = other.startLinkServer(new TransferLinkConnectionType[] {TransferLinkConnectionType.LAN});
        phone.onEvent(event -> otherPhone.add((JSONObject) event));
        assertEquals("ready", next().getString("name"));

        String link = transfer.open(IPC.request.LINK_DEVICE, new JSONObject().put("linkDetails", other.getLinkDetails().toJSONObject()).toString());
        assertEquals("ready", event(link, 0).getString("name"));
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        byte[] large = bytes(70 * 1024);
        notify(link, "transfer", new JSONArray()
                .put(new CallLogItem("3", "+222", 42, 1L, CallLogItem.CallLogType.OutgoingCall.value).toJSON().put("uuid", "call"))
                .put(new MultimediaItem("4", "song.mp3", write("song.mp3", large), large.length, Transfer.SupportedTypes.Audio).toJSON().put("uuid", "song"))
                .put(new ContactItem("1", "Ada", new ArrayList<>()).toJSON().put("uuid", "noContactsPermission"))
                .put(new SmsMessage("2", "+111", "hello", "1", 1, true).toJSON().put("uuid", "notTheDefaultSmsApp"))
                .put(new JSONObject().put("type", Transfer.SupportedTypes.Apps.ordinal()).put("status", 0).put("details", new JSONObject()).put("uuid", "app"))
                .put(new JSONObject().put("type", Transfer.SupportedTypes.values().length).put("status", 0).put("details", new JSONObject()).put("uuid", "unknownType"))
                .put(new JSONObject().put("type", Transfer.SupportedTypes.CallLog.ordinal()).put("status", 0).put("details", new JSONObject()).put("uuid", "noNumber")));

        TransferableContentItemStatus[] expected = {TransferableContentItemStatus.Ok, TransferableContentItemStatus.Ok, TransferableContentItemStatus.MissingPermission,
                TransferableContentItemStatus.MissingPermission, TransferableContentItemStatus.NotSupported,
                TransferableContentItemStatus.GeneralError, TransferableContentItemStatus.MissingContent};
        for (int i = 0; i < expected.length; i++) {
            JSONObject result = event(link, i + 1);
            assertEquals("transferResult", result.getString("name"));
            assertEquals(expected[i].ordinal(), result.getJSONArray("data").getJSONObject(0).getInt("status"));
        }
        assertArrayEquals(large, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.mp3").toPath()));

        notify(link, "close", null);
        assertEquals("", transfer.reply(link, "done", 0));
        phone.notify(new JSONObject().put("name", "close"));
        assertEquals(1, phone.resolvedValues.size());
    }

    @Test
    public void refusesLinksOtherThanLan() throws Exception {
        assertEquals("error:None of the preferred types are supported", transfer.call(IPC.request.START_LINK_SERVER, "{\"types\":[1,3]}"));
        assertEquals("error:Only LAN connection is currently supported", transfer.call(IPC.request.LINK_DEVICE, "{\"linkDetails\":{\"type\":2,\"details\":{}}}"));
    }

    @Test
    public void listsContentAndTheKindsItMayNotRead() throws Exception {
        MatrixCursor calls = new MatrixCursor(new String[] {"_id", "number", "duration", "date", "type"});
        calls.addRow(new Object[] {"7", "+333", 12, 1700000000000L, CallLog.Calls.MISSED_TYPE});
        ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, new Provider(calls));
        ShadowContentResolver.registerProviderInternal("sms", new Provider(null));

        JSONArray items = new JSONArray(transfer.call(IPC.request.GET_CONTENT_LIST, "{\"types\":[2,1]}"));

        assertEquals(Transfer.SupportedTypes.CallLog.ordinal(), items.getJSONObject(0).getInt("type"));
        assertEquals("+333", items.getJSONObject(0).getJSONObject("details").getString("number"));
        assertEquals(Transfer.SupportedTypes.Sms.ordinal(), items.getJSONObject(1).getInt("type"));
        assertEquals(Transfer.ContentStatus.MissingPermission.ordinal(), items.getJSONObject(1).getInt("status"));
    }

    @Test
    public void aRefusedBatchInsertRejects() throws Exception {
        // The messages provider answers the insert with no result.
        ShadowContentResolver.registerProviderInternal("sms", new Provider(null));
        BlockingQueue<Object> failures = new LinkedBlockingQueue<>();
        DBHelper.applyBatch(context.getContentResolver(), Telephony.Sms.Inbox.CONTENT_URI,
                new JSONArray().put(new JSONObject().put(Telephony.Sms.ADDRESS, "+111").put(Telephony.Sms.BODY, "hello")))
                .onFail(failures::add);
        if (failures.poll(10, TimeUnit.SECONDS) == null) {
            throw new AssertionError("the failed insert was not rejected");
        }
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

    /**
     * The UI's notification to an open request: {"name": "notify", "notification": {"name", "notification": items}}.
     */
    private void notify(String requestContext, String name, JSONArray items) throws Exception {
        transfer.app.bridge().request(new JSONObject().put("service", "transfer").put("context", requestContext).put("role", "notify")
                .put("name", "notify").put("notification", new JSONObject().put("name", name).put("notification", items)).toString());
    }

    private JSONObject event(String requestContext, int index) throws Exception {
        return new JSONObject(transfer.reply(requestContext, "event", index));
    }

    private JSONObject next() throws InterruptedException {
        JSONObject event = otherPhone.poll(10, TimeUnit.SECONDS);
        if (event == null) {
            throw new AssertionError("no event from the other phone");
        }
        return event;
    }

    private static byte[] bytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private String write(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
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
