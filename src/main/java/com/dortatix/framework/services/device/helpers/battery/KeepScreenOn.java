/*
 * An Activity that keeps the screen awake without taking input. Its window sets
 * FLAG_KEEP_SCREEN_ON together with not-touchable, not-focusable and not-touch-modal flags, and it
 * also sets the keep-on flag on FrameworkHostService.currentActivity. A local
 * "keepDeviceScreenOff" broadcast clears both flags and finishes the activity. The running state
 * lives in a static field and is mirrored to the "isRunning" key of the "screenKeepOnSP"
 * preferences.
 */
package com.dortatix.framework.services.device.helpers.battery;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import strings.StringJoins;
import com.dortatix.frameworkhost.FrameworkHostService;

import logging.MessageFormatter;

public class KeepScreenOn extends Activity {

	/**
	 * Static, so it reflects the most recent instance; read it through isKeepScreenOnRunning.
	 */
	private static boolean mIsRunning = false;

	/**
	 * Handles "keepDeviceScreenOff": clears the keep-on flag on this window and on the host
	 * activity, marks the activity not running and finishes it.
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			clearKeepScreenOnFlag(KeepScreenOn.this, KeepScreenOn.this);
			clearKeepScreenOnFlag(KeepScreenOn.this,
					FrameworkHostService.currentActivity);
			setNotRunning();
			finish();
		}
	};

	/**
	 * Static helper that goes through an instance only to reach the instance method
	 * clearWindowFlag.
	 */
	private static void clearKeepScreenOnFlag(KeepScreenOn keepScreenOn,
			Activity activity) {
		keepScreenOn.clearWindowFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * A null activity is ignored, and a window failure is only logged.
	 */
	private void addWindowFlag(Activity activity, int windowFlag) {
		if (activity != null) {
			try {
				activity.getWindow().addFlags(windowFlag);
			} catch (Exception ex) {
				Log.e("mce", MessageFormatter.format(StringJoins.join("[KeepScreenOn] (addWindowFlag) failed to add flag to activity: ", ex)));
			}
		}
	}

	private void clearWindowFlag(Activity activity, int windowFlag) {
		if (activity != null) {
			try {
				activity.getWindow().clearFlags(windowFlag);
			} catch (Exception ex) {
				Log.e("mce", MessageFormatter.format(StringJoins.join("[KeepScreenOn] (clearWindowFlag) failed to clear flag from activity: ", ex)));
			}
		}

	}

	public static boolean isKeepScreenOnRunning() {
		return (mIsRunning);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Not touchable, not focusable and not touch-modal let touches and key input pass to
		// whatever lies beneath this window.
		int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		addWindowFlag(this, flags);

		// The host activity also gets the keep-on flag, so the screen stays on while that activity
		// shows too.
		addWindowFlag(FrameworkHostService.currentActivity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Register to receive messages.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
				new IntentFilter("keepDeviceScreenOff"));

		// Marked running only after the receiver is registered.
		setRunning();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregister since the activity is about to be closed.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		// This path clears the keep-on flag only on the host activity, because this window is
		// being destroyed.
		clearKeepScreenOnFlag(this, FrameworkHostService.currentActivity);

		setNotRunning();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause clears only this window's flag. The host activity keeps its flag until the
		// broadcast or onDestroy.
		setNotRunning();
		clearWindowFlag(this, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		setRunning();
		// Resume restores the running state and the keep-on flag that onPause removed from this
		// window.
		addWindowFlag(this, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void setNotRunning() {
		mIsRunning = false;
		setRunningState(false);
	}

	public void setRunning() {
		mIsRunning = true;
		setRunningState(true);
	}

	/**
	 * commit writes synchronously, so the stored state is already current when this method
	 * returns.
	 */
	public void setRunningState(boolean isRunning) {
		SharedPreferences pref = getSharedPreferences("screenKeepOnSP", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("isRunning", isRunning);
		editor.commit();
	}

}
