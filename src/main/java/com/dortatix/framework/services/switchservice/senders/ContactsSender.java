package com.dortatix.framework.services.switchservice.senders;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends contacts in chunks built from ContactsContract.Data rows, with one JSON array of rows per
 * raw contact id. getItemCount must run before getNextItem so that getCount has a total to report.
 */
public class ContactsSender extends SwitchItemSender {
	private static final String[] contactsValues = 		{"mimetype",
														 "data1",
														 "data2",
														 "data3",
														 "data4",
														 "data5",
														 "data6",
														 "data7",
														 "data8",
														 "data9",
														 "data10",
														 "data11",
														 "data12",
														 "data13",
														 "data14"};

	/**
	 * Same columns as contactsValues, plus the raw contact id used for grouping and the two
	 * account columns.
	 */
	private static final String[] contactProjection = {"raw_contact_id",
			 										   "account_name",
			 										   "account_type",
			 										   "mimetype",
			 										   "data1",
			 										   "data2",
			 										   "data3",
			 										   "data4",
			 										   "data5",
			 										   "data6",
			 										   "data7",
			 										   "data8",
			 										   "data9",
			 										   "data10",
			 										   "data11",
			 										   "data12",
			 										   "data13",
			 										   "data14"};

	private int mOnlineAccountContacts = 0;
	private int mLocalAccountContacts = 0;

	private Context mCtx;

	/**
	 * Holds the account types registered with AccountManager. A type in this list marks its group
	 * as online.
	 */
	private List mAccounts = new ArrayList();
	
	public ContactsSender(Context context, String screen){
		super(context, screen);

		mCtx = context;

		mAccounts = getAccounts(mCtx);
	}

	/**
	 * Runs on a new thread and emits each chunk through promise.event. It always resolves with
	 * FINISHED, even after an exception has ended the reading early. Only groups whose
	 * onlineAccount is false are read.
	 */
	public  Promise getNextItem(final int buffer, final JSONObject meta) {
		final Promise promise = new Promise();
			new Thread(new Runnable() {
				
				@Override
				public void run() {

					Logger.log("[ContactsSender] getNextItem starting reading contacts");

					JSONObject databaseJson = new JSONObject();
					JSONObject data = new JSONObject();
					
					try {
						databaseJson.put("type", "contacts");

						JSONArray groups = meta.getJSONArray("contacts");

						ContentResolver contentResolver = null;
						int nrOfIds = 0;
						String prevId = "";
						String name;
						String accountType;

						for( int i = 0; i < groups.length(); i++){

							JSONObject group = groups.getJSONObject(i);
							
							name = group.getString("accountName");
							accountType = group.getString("accountType");

							boolean isOnline = group.getBoolean("onlineAccount");
							
							Cursor people = null;
						
							if(!isOnline){
							
								// The string "null" in both fields is how getNullAccountContacts
								// marks contacts without an account. It selects the IS NULL query
								// instead of binding the strings as arguments.
								if(name.equals("null") && accountType.equals("null")){
									contentResolver = mCtx.getContentResolver();

									people = contentResolver.query(ContactsContract.Data.CONTENT_URI , contactProjection, "account_name IS NULL AND account_type IS NULL", null, "raw_contact_id");
								}
								else{
									contentResolver = mCtx.getContentResolver();
									
									people = contentResolver.query(ContactsContract.Data.CONTENT_URI , contactProjection, "account_name=? and account_type=?", new String[] {name, accountType}, "raw_contact_id");
								}

								if(people != null){

									while (people.moveToNext()){

										String rawId = people.getString(people.getColumnIndex("raw_contact_id"));

										// Rows are grouped by comparing each row with the previous
										// row's id only, so the rows are ordered by raw contact
										// id to make each contact's rows arrive together.
										if(!prevId.equals(rawId)){
											// A chunk is cut only when a new id starts and the
											// count has reached buffer, so a chunk holds
											// buffer contacts. With buffer 100 it carries 100.
											if(nrOfIds >= buffer){
												Logger.log("[ContactsSender] sending chunk");

												databaseJson.put("amount", nrOfIds);
												promise.event(new DatabaseSwitchItem(new JSONObject(databaseJson.toString()), data));

												data = new JSONObject();
												nrOfIds = 0;

											}

											data.put(rawId, new JSONArray());

											prevId = rawId;

											nrOfIds ++;
										}

										JSONObject json = new JSONObject();

										for (String value: contactsValues) {
											// A column that cannot be read is logged and left out
											// of that row. The rest of the row is kept.
											try {
												json.put(value, people.getString(people.getColumnIndex(value)));
											} catch (Exception e) {
												Logger.log("[ContactsSender] Value does not exists");
											}
										}

										data.getJSONArray(prevId).put(json);
									}

									// Flushing here ends every account group with its own chunk,
									// so no chunk mixes accounts.
									if(data.length() > 0){
										Logger.log("[ContactsSender] sending files");

										databaseJson.put("amount", nrOfIds);
										promise.event(new DatabaseSwitchItem(new JSONObject(databaseJson.toString()), data));

										data = new JSONObject();
										nrOfIds = 0;
									}

									if(people != null && !people.isClosed()){
										people.close();
									}
								}
							}
						}
					} catch (Exception e) {
						Logger.log("[ContactsSender] getNextItem Exception in " + e.getMessage());
					}

					Logger.log("[ContactsSender] getNextItem Finished getting contacts");
					
					JSONObject retval = new JSONObject();
					try {
						retval.put("type", SwitchErrorCode.FINISHED);
						retval.put("amount", getCount());
						promise.resolve(retval);
					} catch (JSONException e) {
						Logger.log("[ContactsSender] getNextItem Exception when sending done: " + e.getMessage());
					}

				}
			}).start();

		return promise;
	}

	/**
	 * Collects account types only, so two accounts of the same type give duplicate entries.
	 */
	private static List<String> getAccounts(Context mCtx) {
		Account[] accounts = AccountManager.get(mCtx).getAccounts();

		List<String> accountList = new ArrayList<String>();

		for (int i = 0; i < accounts.length; i++) {
			accountList.add(accounts[i].type);
		}

		return accountList;
	}
	
	/**
	 * Lists one entry per account name and type with its count of non-deleted raw contacts, plus the null
	 * account entry when it has any. Counts are added to the running totals on each call, so
	 * calling it twice doubles them.
	 */
	public JSONArray getItemCount() {
		Cursor people = null;
		ContentResolver contentResolver = mCtx.getContentResolver();
		
		HashMap amountMap = new HashMap();
		
		JSONArray retval = new JSONArray();
		
		JSONObject nullAccountContacts = getNullAccountContacts();
		
		try{
			
			people = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"account_name", "account_type", ContactsContract.RawContacts.DELETED}, "account_name IS NOT NULL AND account_type IS NOT NULL AND deleted='0'", null, null);
			
			while(people.moveToNext()){
				
				String accountName = people.getString(people.getColumnIndex("account_name"));
				String accountType = people.getString(people.getColumnIndex("account_type"));

				JSONObject group = new JSONObject();
				group.put("accountName", accountName);
				group.put("accountType", accountType);
				
				if(mAccounts.contains(accountType)){
					group.put("onlineAccount", true);
				} else{
					group.put("onlineAccount", false);
				}
				
				// This is a placeholder. The real count is filled in after all rows are tallied.
				group.put("amount", 0);
				
				// Entries are keyed by account name and type together. Three raw contacts in one
				// account give one entry with amount 3.
				String accountKey = accountName + "\u0000" + accountType;
				if(amountMap.get(accountKey) == null){
					amountMap.put(accountKey, 1);
					
					retval.put(group);
				} else{
					amountMap.put(accountKey, ((Integer) amountMap.get(accountKey)) + 1);
				}
				
			}
			
			for(int i = 0; i < retval.length(); i++){	
				int amount = (Integer) amountMap.get(retval.getJSONObject(i).getString("accountName") + "\u0000" + retval.getJSONObject(i).getString("accountType"));

				retval.getJSONObject(i).put("amount", amount);

				if(retval.getJSONObject(i).getBoolean("onlineAccount")){
					mOnlineAccountContacts += amount;
				} else{
					mLocalAccountContacts += amount;
				}
			}
			
			if (nullAccountContacts.length() != 0) {
				retval.put(nullAccountContacts);
			}
			
		} catch(Exception e){
			Logger.log("[ContactsSender] getItemCount Exception while query itemCount " + e.toString());
		}
		finally{
			if(people != null && !people.isClosed()){
				people.close();
			}
		}
		
		return retval;
	}

	/**
	 * Counts only local and null account contacts, matching the groups getNextItem reads.
	 */
	public int getCount() {
		return mLocalAccountContacts;
	}

	private JSONObject getNullAccountContacts(){

		JSONObject retval = new JSONObject();
		
		try {
			ContentResolver contentResolver = mCtx.getContentResolver();
			
			Cursor people = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {"account_type", "account_name"}, "account_name IS NULL AND account_type IS NULL AND deleted='0'", null, null);
			
			if(people != null){
				if(people.getCount() > 0){
					retval.put("accountName", "null");
					retval.put("accountType", "null");
					retval.put("onlineAccount", false);
					retval.put("amount", people.getCount());

					mLocalAccountContacts += people.getCount();
				}

				people.close();
			}

		} catch (Exception e) {
			Logger.log("[ContactSender] getNullAccountContacts Exception " + e.toString());
		}
		
		return retval;
	}
	
	public String getName() { return "contacts"; }
}
