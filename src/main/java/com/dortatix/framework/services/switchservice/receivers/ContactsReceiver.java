/*
 * Writes received contacts into the contacts provider. Each top-level key of the item's data is
 * one contact whose value is an array of data rows; each contact becomes a raw contact insert with
 * no account, followed by one data insert per row that refers back to it. Operations are applied
 * in batches, and after each batch the contact count grows and the caller's promise gets the meta
 * data as progress.
 */
package com.dortatix.framework.services.switchservice.receivers;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsReceiver extends SwitchItemReceiver {

	/**
	 * The size check runs after a whole contact is queued, so a batch can exceed this size.
	 */
	private static final int BUFFER_TO_WRITE = 300;
	private Context mCtx;
	private int mCount = 0;

	public ContactsReceiver(Context ctx, Promise promise) {
		super(ctx, promise);
		this.mCtx = ctx;
	}

	@Override
	protected SwitchErrorCode handleSwitchItem(DatabaseSwitchItem item, Promise promise) {
		int count = 0;
		SwitchErrorCode result = SwitchErrorCode.OK;
		Logger.log("[ContactsReceiver] handleSwitchItem started writing contacts");

		JSONObject jResponse = item.getData();
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<>();

			ContentResolver resolver = mCtx.getContentResolver();
			JSONArray cNames = jResponse.names();
			int idx = 0;
			// position in ops of the current raw contact insert
			int backRef = 0;
			while (idx < cNames.length()) {
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
					.withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
					.withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null);
				ops.add(builder.build());

				JSONArray details = jResponse.getJSONArray((String) cNames.get(idx));
				count++;
				for (int i = 0; i < details.length(); i++) {
					JSONObject detail = details.getJSONObject(i);
					JSONArray propertyNames = detail.names();
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					// Links the row to the raw contact inserted earlier in the same batch, so a
					// whole contact must be applied in one batch.
					builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, backRef);
					for (int j = 0; j < propertyNames.length(); j++) {
						String name = propertyNames.getString(j);
						String value = detail.getString(name);
						// Empty strings are stored as NULL instead of as an empty string.
						if (value.compareTo("") != 0) {
							builder.withValue(name, value);
						} else {
							builder.withValue(name, null);
						}
					}
					ops.add(builder.build());
				}
				// Index of this contact's last operation; e.g. backRef 0 with 3 rows fills indices
				// 0 to 3, so the next contact starts at 4.
				int nextRef = backRef + details.length();
				if (ops.size() > BUFFER_TO_WRITE) {
					resolver.applyBatch(ContactsContract.AUTHORITY, ops);
					Logger.log("[ContactsReceiver] write: " + ops.size());
					// Adds contacts, not operations, so mCount tracks written contacts.
					mCount += count;
					promise.event(item.getMetaData());
					ops = new ArrayList<>();
					// -1 makes the next backRef 0, matching the emptied ops list.
					nextRef = -1; // starting from 0 in the next cycle...
					count = 0;
				}
				idx++;
				backRef = nextRef + 1;
			}

			if (ops.size() > 0) {
				ContentProviderResult[] res = resolver.applyBatch(ContactsContract.AUTHORITY, ops);
				mCount += count;
				promise.event(item.getMetaData());
				if (res.length != ops.size()) {
					Logger.log("[ContactsReceiver] handleSwitchItem " + (ops.size() - res.length) + " "
						+ "where not written");
				}
			}
		} catch (Exception e) {
			// Contacts already written in earlier batches stay written and remain counted in
			// mCount.
			Logger.log("[ContactsReceiver] handleSwitchItem ", e.getMessage());
			result = SwitchErrorCode.GENERAL_ERROR;
		}

		Logger.log("[ContactsReceiver] handleSwitchItem finished " + mCount + " was written");
		return result;
	}

	@Override
	protected String getName() {
		return "contacts";
	}

	@Override
	public int getCount() {
		return mCount;
	}
}
