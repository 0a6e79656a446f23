package com.dortatix.framework.services.transfer.handlers;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.provider.ContactsContract;

import com.dortatix.framework.services.transfer.TransferableContentItemStatus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Writes a received contact (name and numbers) as a new raw contact.
 */
public class ContactHandler extends TransferHandler {

    public ContactHandler(JSONObject item) {
        super(item);
    }

    @Override
    public TransferableContentItemStatus writeContentItem(Context context) {
        if (!isGranted(context, Manifest.permission.WRITE_CONTACTS)) {
            return TransferableContentItemStatus.MissingPermission;
        }
        String name = details.optString("name");
        JSONArray numbers = details.optJSONArray("number");
        if (name.isEmpty() && (numbers == null || numbers.length() == 0)) {
            return TransferableContentItemStatus.MissingContent;
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            operations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, numbers.optString(i))
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        }
        try {
            context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            return TransferableContentItemStatus.Ok;
        } catch (Exception exception) {
            return TransferableContentItemStatus.GeneralError;
        }
    }
}
