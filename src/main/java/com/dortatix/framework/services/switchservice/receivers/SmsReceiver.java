package com.dortatix.framework.services.switchservice.receivers;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.dortatix.framework.internals.DBHelper;
import com.dortatix.framework.internals.Promise;
import com.dortatix.framework.services.switchservice.SwitchErrorCode;
import com.dortatix.framework.services.switchservice.items.DatabaseSwitchItem;
import com.dortatix.logger.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmsReceiver extends SwitchItemReceiver {

    private static final Uri URI_SMS_INBOX = Uri.parse("content://sms/inbox");
    private static final Uri URI_SMS_OUTBOX = Uri.parse("content://sms/outbox");
	private static final Uri URI_SMS_SENT = Uri.parse("content://sms/sent");
	private static final Uri URI_SMS_DRAFT = Uri.parse("content://sms/draft");
	private static final Uri[] SMS_URI_LIST = {
			URI_SMS_INBOX,
			URI_SMS_OUTBOX,
			URI_SMS_SENT,
			URI_SMS_DRAFT
	};

	private int mCount = 0;
    private Context mCtx;

    public SmsReceiver(Context context, Promise promise) {
        super(context, promise);
        mCtx = context;
    }

    @Override
    protected SwitchErrorCode handleSwitchItem(final DatabaseSwitchItem item, final Promise promise) {
		Logger.log("[SmsReceiver] handleNextItem started");
		SwitchErrorCode ret = SwitchErrorCode.GENERAL_ERROR;
		ContentResolver contentResolver;
		contentResolver = mCtx.getContentResolver();

		try {
			JSONObject subCategoriesObj = item.getData().getJSONObject("subCategories");
			JSONArray subCategories = subCategoriesObj.names();

			for (int i = 0; i < subCategories.length(); i++) {
				String uriString = subCategories.getString(i);
				JSONArray smsData = subCategoriesObj.getJSONObject(uriString).getJSONArray("details");


				//insert sms bulk
				DBHelper.applyBatch(contentResolver, Uri.parse(uriString), smsData)
						.onEvent(new Promise.PromiseCallback() {
							@Override
							public void onTrigger(Object result) {
								mCount += (int) result;
								promise.event(item.getMetaData());
								Logger.log("[SmsReceiver] handleNextItem result for item: " + result);
							}
						});
				ret = SwitchErrorCode.OK;
			}
		} catch (Exception e) {
			Logger.log("[SwitchService] Exception in handleSwitchItem in Sms - " + e.getMessage());
			ret = SwitchErrorCode.GENERAL_ERROR;
		}
    	return ret;
    }

    @Override
    protected int getCount() {
		return mCount;
    }

    @Override
    protected String getName() {
	    return "sms";
    }
}
