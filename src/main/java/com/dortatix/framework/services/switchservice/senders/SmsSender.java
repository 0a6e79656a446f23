/*
 * Reads SMS rows from the inbox, outbox, sent and draft providers and emits them in chunks on a
 * background thread, while getItemCount reports per-folder counts beforehand. getNextItem calls
 * getSmsFromUri for each folder, which calls getSms for each row, and packs whole folders into a
 * chunk under subCategories keyed by folder URI. The promise gets one event per chunk and then
 * resolves with FINISHED and the number of messages actually emitted.
 */
package com.dortatix.framework.services.switchservice.senders;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsSender extends SwitchItemSender {
	private static final Uri URI_SMS = Uri.parse("content://sms");
	private static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");
	private static final Uri URI_SMS_OUTBOX = Uri.parse("content://sms/outbox");
	private static final Uri URI_SMS_SENT = Uri.parse("content://sms/sent");
	private static final Uri URI_SMS_DRAFT = Uri.parse("content://sms/draft");

	private static final Uri[] SMS_URI_LIST = {
			SmsSender.URI_SMS_INBOX, 
			SmsSender.URI_SMS_OUTBOX, 
			SmsSender.URI_SMS_SENT, 
			SmsSender.URI_SMS_DRAFT};

	private static final String ADDRESS = "address";
	private static final String BODY = "body";
	private static final String SUBJECT = "subject";

	private static final String DATE = "date";
	private static final String DATE_SENT = "date_sent";

	private static final String PERSON = "person";
	private static final String TYPE = "type";
	private static final String STATUS = "status";
	private static final String READ = "read";	

	/**
	 * Running total that each getItemCount call adds to, so calling it twice doubles the value
	 * getCount reports.
	 */
	private int mCount = 0;
	
	private Context mCtx;
	
	private String[] projection = new String[] {ADDRESS,
												BODY,
												DATE,
												DATE_SENT,
												SUBJECT,
												PERSON,
												TYPE,
												STATUS,
												READ};
	
	public SmsSender(Context context, String screen) {
		super(context, screen);
		
		mCtx = context;
	}

	public Promise getNextItem(final int chunk, JSONObject meta) {
		final Promise promise = new Promise();

		new Thread(new Runnable() {

			@Override
			public void run() {

				JSONObject databaseJson = new JSONObject();
				JSONObject data = new JSONObject();				
				int sent = 0;
				
				try {
					int tempCount = 0;

					databaseJson.put("type", "sms");
					databaseJson.put("Meta", new JSONObject());

					JSONObject subCategories = new JSONObject();
					
					ContentResolver contentResolver = mCtx.getContentResolver();					
					JSONObject smsFromUri = null;
					
					for (Uri smsUri : SmsSender.SMS_URI_LIST) {
						smsFromUri = getSmsFromUri(smsUri, contentResolver);
						// A folder whose query failed has no details; sending it would make the
						// receiver drop the folders after it in the same chunk.
						if (!smsFromUri.has("details")) {
							continue;
						}
						
						subCategories.put(smsUri.toString(), smsFromUri);
						
						// If getSmsFromUri returned an object without amount, the folder counts
						// as empty and the remaining folders are still sent.
						tempCount += smsFromUri.optInt("amount");
						
						// A chunk is cut only after a whole folder has been added and the total
						// passes chunk, so folders are never split and a chunk can be much larger
						// than chunk. With chunk 100 and folders of 80, 0, 50 and 10, the sent
						// folder brings the total to 130 and a chunk of three folders goes out;
						// the draft folder's 10 is sent at the end.
						if(tempCount > chunk){
							data.put("subCategories", subCategories);

							databaseJson.put("amount", tempCount);
							promise.event(new DatabaseSwitchItem(databaseJson, data));
							sent += tempCount;

							subCategories = new JSONObject();
							// New objects are built instead of clearing the old ones, so those
							// already passed to promise.event are not changed by the next chunk.
							data = new JSONObject();
							databaseJson = new JSONObject();
							databaseJson.put("type", "sms");
							databaseJson.put("Meta", new JSONObject());

							tempCount = 0;
						}
					}
					
					// Empty folders collected after the last cut are not sent when the running
					// total is 0.
					if(tempCount > 0){						
						data.put("subCategories", subCategories);

						databaseJson.put("amount", tempCount);
						promise.event(new DatabaseSwitchItem(databaseJson, data));
						sent += tempCount;
					}
					
				} catch (Exception e) {
					Logger.log("[SmsSender] getNextItem - Exception in - " + e.toString());
				} 
				
				// Reached after an exception too, so the promise resolves with the number of
				// messages emitted before the failure.
				JSONObject retval = new JSONObject();
				
				try {
					retval.put("type", SwitchErrorCode.FINISHED);
					// This is the sum of the emitted chunk amounts, not the total kept by
					// getItemCount.
					retval.put("amount", sent);
					promise.resolve(retval);
				} catch (JSONException e) {
					Logger.log("[SmsSender] getNextItem - Exception while sending done - " + e.toString());
				}
			}
		}).start();
		
		return promise;
	}

	private JSONObject getSmsFromUri(Uri smsUri, ContentResolver contentResolver){
		Cursor cur = null;
		JSONObject retval = new JSONObject();
		
		try {
			cur = contentResolver.query(smsUri, projection, null, null, null);
			
			if(cur != null){
				// Amount is set before any row is read, so a failure while reading leaves amount
				// without details and getNextItem skips the whole folder.
				retval.put("amount", cur.getCount());
				
				Logger.log("[SmsSender] getNextItem - Number sms in  " + smsUri + ": " + cur.getCount());
				
				JSONArray details = new JSONArray();
				
				while(cur.moveToNext()){
					details.put(getSms(cur));
				}
				
				retval.put("details", details);
			}
		} catch (Exception e) {
			Logger.log("[SmsSender] getNextItem - Exception in getting sms amount from " + smsUri + ": " + e.getClass().getSimpleName());
		} finally{
			if(cur != null && !cur.isClosed()){
				cur.close();
			}
		}
		
		return retval;
	}
	
	/**
	 * Only JSONException is caught here; any other error from the cursor passes up to
	 * getSmsFromUri, which then leaves out the whole folder.
	 */
	private JSONObject getSms(Cursor cursor){
		JSONObject retval = new JSONObject();
		
		try {
			retval.put("subject", cursor.getString(cursor.getColumnIndex(SUBJECT)));
			retval.put("address", cursor.getString(cursor.getColumnIndex(ADDRESS)));
			retval.put("body", cursor.getString(cursor.getColumnIndex(BODY)));
			
			retval.put("date", cursor.getLong(cursor.getColumnIndex(DATE)));
			retval.put("date_sent", cursor.getLong(cursor.getColumnIndex(DATE_SENT)));
			
			retval.put("person", cursor.getInt(cursor.getColumnIndex(PERSON)));
			retval.put("type", cursor.getInt(cursor.getColumnIndex(TYPE)));
			retval.put("status", cursor.getInt(cursor.getColumnIndex(STATUS)));
			retval.put("read", cursor.getInt(cursor.getColumnIndex(READ)));
		} catch (JSONException e) {
			Logger.log("[SmsSender] Exception while trying to parse : " + e.toString());
		}
		
		return retval;
	}
	
	public JSONArray getItemCount() {
		JSONArray arr = new JSONArray();

		Cursor cur = null;

		for(Uri smsUri : SMS_URI_LIST){
			try{
				JSONObject json = new JSONObject();
				
				// An empty projection is enough because only the row count of each folder is used.
				cur = mCtx.getContentResolver().query(smsUri, new String[] {}, null, null, null);

				if(cur != null){
					json.put("Uri", smsUri.toString());
					json.put("amount", cur.getCount());

					arr.put(json);

					mCount += cur.getCount();
				}
			} catch(Exception e){
				Logger.log("[SmsSender] getItemCount - " + e.toString());
			} finally{
				if(cur != null && !cur.isClosed()){
					cur.close();
				}
			}
		}
		
		return arr;
	}

	/**
	 * Holds whatever getItemCount has tallied so far; it stays 0 until that method has run.
	 */
	public int getCount() { return mCount; }

	public String getName() { return "sms"; }

}
