package com.dortatix.framework.services.transfer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony;

import com.dortatix.framework.services.transfer.filetype.ApplicationData;
import com.dortatix.framework.services.transfer.filetype.CallLogItem;
import com.dortatix.framework.services.transfer.filetype.ContactItem;
import com.dortatix.framework.services.transfer.filetype.DocumentFile;
import com.dortatix.framework.services.transfer.filetype.MultimediaItem;
import com.dortatix.framework.services.transfer.filetype.SmsMessage;
import com.dortatix.logger.Logger;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the phone's content of each requested kind into transferable items. A kind the app may not
 * read gives one ContentItemEvent with status MissingPermission.
 */
class ContentLister {

    private final Context mContext;

    ContentLister(Context context) {
        mContext = context;
    }

    JSONArray list(JSONArray types) {
        JSONArray items = new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            Transfer.SupportedTypes type = Transfer.SupportedTypes.values()[types.optInt(i)];
            try {
                listType(type, items);
            } catch (SecurityException exception) {
                Logger.error("[ContentLister] (list) no permission to read " + type + ": " + exception);
                items.put(new ContentItemEvent(type, Transfer.ContentStatus.MissingPermission, new JSONObject()).toJSON());
            }
        }
        return items;
    }

    private void listType(Transfer.SupportedTypes type, JSONArray items) {
        switch (type) {
            case Contacts:
                listContacts(items);
                break;
            case Sms:
                try (Cursor c = query(Telephony.Sms.CONTENT_URI, Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.TYPE, Telephony.Sms.READ)) {
                    while (c != null && c.moveToNext()) {
                        items.put(new SmsMessage(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4), c.getInt(5) == 1).toJSON());
                    }
                }
                break;
            case CallLog:
                try (Cursor c = query(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.DATE, CallLog.Calls.TYPE)) {
                    while (c != null && c.moveToNext()) {
                        items.put(new CallLogItem(c.getString(0), c.getString(1), c.getInt(2), c.getLong(3), c.getInt(4)).toJSON());
                    }
                }
                break;
            case Apps:
                PackageManager pm = mContext.getPackageManager();
                for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                    items.put(new ApplicationData(mContext, info.packageName, String.valueOf(pm.getApplicationLabel(info)), "", (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0).toJSON());
                }
                break;
            default:
                listFiles(type, items);
        }
    }

    private void listContacts(JSONArray items) {
        LinkedHashMap<String, ContactItem> contacts = new LinkedHashMap<>();
        try (Cursor c = query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)) {
            while (c != null && c.moveToNext()) {
                ContactItem contact = contacts.get(c.getString(0));
                if (contact == null) {
                    contact = new ContactItem(c.getString(0), c.getString(1), new ArrayList<String>());
                    contacts.put(c.getString(0), contact);
                }
                contact.getNumbers().add(c.getString(2));
            }
        }
        for (ContactItem contact : contacts.values()) {
            items.put(contact.toJSON());
        }
    }

    private void listFiles(Transfer.SupportedTypes type, JSONArray items) {
        Uri uri = type == Transfer.SupportedTypes.Images ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type == Transfer.SupportedTypes.Videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type == Transfer.SupportedTypes.Audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        try (Cursor c = query(uri, MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE)) {
            while (c != null && c.moveToNext()) {
                if (type != Transfer.SupportedTypes.Documents) {
                    items.put(new MultimediaItem(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), type).toJSON());
                } else if (c.getString(4) != null && c.getString(4).startsWith("application/")) {
                    items.put(new DocumentFile(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getString(4)).toJSON());
                }
            }
        }
    }

    private Cursor query(Uri uri, String... columns) {
        return mContext.getContentResolver().query(uri, columns, null, null, null);
    }
}
