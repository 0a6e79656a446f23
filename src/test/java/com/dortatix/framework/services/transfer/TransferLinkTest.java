package com.dortatix.framework.services.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;

import com.dortatix.framework.internals.Promise;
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
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Two phones as two TransferLinks on 127.0.0.1: the receiver's link server and the sender's link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TransferLinkTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<JSONObject> serverEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<JSONObject> clientEvents = new LinkedBlockingQueue<>();
    private Promise server;
    private Promise client;

    @Before
    public void linkTwoPhones() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        TransferLink receiver = new TransferLink(context);
        server = receiver.startLinkServer(new TransferLinkConnectionType[] {TransferLinkConnectionType.LAN});
        server.onEvent(event -> serverEvents.add((JSONObject) event));
        assertEquals("ready", next(serverEvents).getString("name"));
        JSONObject details = receiver.getLinkDetails().toJSONObject();
        assertEquals("127.0.0.1", details.getJSONObject("details").getString("address"));

        client = new TransferLink(context).linkDevice(new TransferLinkDetails(details));
        client.onEvent(event -> clientEvents.add((JSONObject) event));
        assertEquals("ready", next(clientEvents).getString("name"));
    }

    @After
    public void close() throws Exception {
        JSONObject close = new JSONObject().put("name", "notify").put("notification", new JSONObject().put("name", "close"));
        client.notify(close);
        server.notify(close);
        assertEquals(1, client.resolvedValues.size());
        assertEquals(1, server.resolvedValues.size());
    }

    @Test
    public void transfersEachKindOfItem() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_CALL_LOG);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(context.getPackageName());
        byte[] small = "a small photo".getBytes();
        byte[] large = new byte[100 * 1024 + 7];
        new Random(1).nextBytes(large);
        File photo = write("photo.jpg", small);
        File document = write("report.pdf", large);

        JSONArray items = new JSONArray()
                .put(withUuid(new ContactItem("1", "Ada", new ArrayList<>(Arrays.asList("+111", "+222"))).toJSON(), "contact"))
                .put(withUuid(new SmsMessage("2", "+111", "hello", "1700000000000", 1, true).toJSON(), "sms"))
                .put(withUuid(new CallLogItem("3", "+222", 42, 1700000000000L, CallLogItem.CallLogType.MissedCall.value).toJSON(), "call"))
                .put(withUuid(new MultimediaItem("4", "photo.jpg", photo.getPath(), small.length, Transfer.SupportedTypes.Images).toJSON(), "photo"))
                .put(withUuid(new DocumentFile("5", "report.pdf", document.getPath(), large.length, "application/pdf").toJSON(), "document"));
        transfer(items);

        for (int i = 0; i < items.length(); i++) {
            JSONObject result = next(clientEvents);
            assertEquals("transferResult", result.getString("name"));
            assertEquals(items.getJSONObject(i).getString("uuid"), result.getJSONArray("data").getJSONObject(0).getString("uuid"));
            assertEquals(TransferableContentItemStatus.Ok.ordinal(), result.getJSONArray("data").getJSONObject(0).getInt("status"));
            assertEquals("itemsArrived", next(serverEvents).getString("name"));
        }
        assertArrayEquals(small, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "photo.jpg").toPath()));
        assertArrayEquals(large, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "report.pdf").toPath()));

        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        assertEquals(4, resolver.getContentProviderOperations(ContactsContract.AUTHORITY).size());
        assertEquals(Telephony.Sms.CONTENT_URI, resolver.getInsertStatements().get(0).getUri());
        assertEquals("hello", resolver.getInsertStatements().get(0).getContentValues().getAsString(Telephony.Sms.BODY));
        assertEquals(CallLog.Calls.CONTENT_URI, resolver.getInsertStatements().get(1).getUri());
        assertEquals(CallLog.Calls.MISSED_TYPE, (int) resolver.getInsertStatements().get(1).getContentValues().getAsInteger(CallLog.Calls.TYPE));
    }

    @Test
    public void answersTheStatusOfItemsItCannotWrite() throws Exception {
        JSONArray items = new JSONArray()
                .put(withUuid(new ContactItem("1", "Ada", new ArrayList<>(Arrays.asList("+111"))).toJSON(), "noPermission"))
                .put(withUuid(new SmsMessage("2", "+111", "hello", "1", 1, true).toJSON(), "notDefaultSmsApp"))
                .put(withUuid(new JSONObject().put("type", Transfer.SupportedTypes.Apps.ordinal()).put("status", 0).put("details", new JSONObject()), "app"));
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_CALL_LOG);
        items.put(withUuid(new JSONObject().put("type", Transfer.SupportedTypes.CallLog.ordinal()).put("status", 0).put("details", new JSONObject()), "noNumber"));
        transfer(items);

        TransferableContentItemStatus[] expected = {TransferableContentItemStatus.MissingPermission, TransferableContentItemStatus.MissingPermission,
                TransferableContentItemStatus.NotSupported, TransferableContentItemStatus.MissingContent};
        for (TransferableContentItemStatus status : expected) {
            assertEquals(status.ordinal(), next(clientEvents).getJSONArray("data").getJSONObject(0).getInt("status"));
        }
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
    }

    private void transfer(JSONArray items) throws Exception {
        client.notify(new JSONObject().put("name", "notify").put("notification", new JSONObject().put("name", "transfer").put("notification", items)));
    }

    private static JSONObject withUuid(JSONObject item, String uuid) throws Exception {
        return item.put("uuid", uuid);
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static JSONObject next(BlockingQueue<JSONObject> events) throws InterruptedException {
        JSONObject event = events.poll(10, TimeUnit.SECONDS);
        assertTrue("event expected", event != null);
        return event;
    }
}
