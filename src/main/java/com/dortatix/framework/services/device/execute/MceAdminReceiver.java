package com.dortatix.framework.services.device.execute;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import logging.MessageFormatter;

/**
 * Device admin component (policy res/xml/device_admin.xml: wipe data) used by the factory reset.
 */
public class MceAdminReceiver extends DeviceAdminReceiver {

	/**
	 * Asks the user to make MceAdminReceiver a device admin, then messages the "backwardsHandler"
	 * Messenger, whose handler checks whether the admin is now active.
	 */
	public static class AdminActivity extends Activity {

		private static final int REQUEST_ADD_ADMIN = 1;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, MceAdminReceiver.class));
			startActivityForResult(intent, REQUEST_ADD_ADMIN);
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			try {
				((Messenger) getIntent().getParcelableExtra("backwardsHandler")).send(new Message());
			} catch (Exception e) {
				Log.e("mce", MessageFormatter.format("[MceAdminReceiver] (onActivityResult) Exception " + e));
			}
			finish();
		}
	}
}
