package com.dortatix.framework.services.device.execute.executables;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.kernel.ServiceManager;
import com.dortatix.framework.services.display.Display;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Trigger;
import promise.Promise;

import logging.MessageFormatter;

/**
 * Trampoline activity. It launches the wrapped intent for a result, hands the result to the
 * callback registered under the request code, then finishes itself.
 */
public class ActivityForResult extends Activity {

	public static final String EXTRA_INTENT = "ActivityForResult.extra.intent";
	public static final String EXTRA_REQUEST_CODE = "ActivityForResult.extra.requestCode";
	public static final String EXTRA_OPTIONS = "ActivityForResult.extra.options";
	
	public static final int ACTIVITY_NOT_FOUND = -2;
	
	public static abstract class ActivityResultRunnable{
		public abstract void run(int nResultCode, Intent intentData);
	}
	
	/**
	 * Static and shared by all instances. Each entry is removed when its result is delivered, so a
	 * callback runs at most once. Callers put from service threads, results take on the main thread.
	 */
	private static Map<Integer, ActivityResultRunnable> map = Collections.synchronizedMap(new HashMap<Integer, ActivityResultRunnable>());
	private static int lastRequestCode = 0;
	private int mRequestCode = 0;

    public static final String ACTION_CANCEL_ACTIVITY = "ActivityForResult.action.cancel";
	
	private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
		    Bundle extras = intent.getExtras();
		    if (extras == null) return;

			int requestCode = extras.getInt(EXTRA_REQUEST_CODE, 0);
			// A missing code reads as 0 and is never matched. Cancels meant for other request
			// codes are ignored.
			if(requestCode > 0 && requestCode == mRequestCode) {
				map.remove(mRequestCode);
				finish();
			}
		}
	};
	
    /**
     * Any ActivityForResult or CaptureQR whose request code equals requestCode finishes on this
     * broadcast.
     */
    public static void cancel(Context context, int requestCode) {
    	Intent intent = new Intent(ACTION_CANCEL_ACTIVITY);
    	intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
	
	private Promise mAppStateListener = null;
	private volatile String mAppState = "";
	
	private void initAppLifecycleListener(){
		Display displayService = (Display)ServiceManager.getService("display");
		if(displayService != null){
			Promise appStateListener = displayService.listenToAppActivity();
			appStateListener.addLatestListener(new Trigger() {
				@Override
				public void onTrigger(Object data) {
					JSONObject dataJson = (JSONObject)data;
					// Only the latest event name is kept. isUserReturnedToApp reads it.
					mAppState = dataJson.optString("name", "");
				}
			});
			mAppStateListener = appStateListener;
		}
	}
	
	private boolean isActivityExists(Intent intent){
		PackageManager pm = getPackageManager();
		// Only activities matching the default category count here.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if(list.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns false for a null intent or when no activity resolves it.
	 */
	public static boolean isIntentWorks(Context context, Intent intent){
		boolean success = true;
		if (intent == null){
			success = false;
		}
		else{
			PackageManager packageManager = context.getPackageManager();
			ResolveInfo resolveInfo = packageManager.resolveActivity(intent, 0);
			if (resolveInfo == null){
				success = false;
			}
		}
		
		return success;
	}
	
	private boolean isUserReturnedToApp(){
		boolean userReturnedToApp = false;
		
		// Any state other than appResumed counts as not returned. This includes the initial empty
		// string.
		switch(mAppState){
			case "appResumed":
				userReturnedToApp = true;
				break;
			case "appMinimized":
			case "appDestroyed":
				userReturnedToApp = false;
				break;
		}
		
		return userReturnedToApp;
	}
	
	/**
	 * Request codes start at 1 and grow by one per call. The returned code is the one cancel()
	 * expects.
	 */
	public static int startActivityForResult(Context context, Intent intent, ActivityResultRunnable callback){
		lastRequestCode++;
		int requestCode = lastRequestCode;
		
		map.put(requestCode, callback);

		Intent intentActivityForResult = new Intent(context.getApplicationContext(), ActivityForResult.class);
		intentActivityForResult.putExtra(EXTRA_INTENT, intent);
		intentActivityForResult.putExtra(EXTRA_REQUEST_CODE, requestCode);
		intentActivityForResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intentActivityForResult);
		
		return requestCode;
	}

	/**
	 * Returns the counter value, which the callback is stored under and the launched activity is
	 * given, as in the other overload, so cancel() takes it; requestCode is not used.
	 */
	public static int startActivityForResult(Context context, Intent intent, Integer requestCode, ActivityResultRunnable callback){
		lastRequestCode++;
		int generatedCode = lastRequestCode;
		
		map.put(generatedCode, callback);

		Intent intentActivityForResult = new Intent(context.getApplicationContext(), ActivityForResult.class);
		intentActivityForResult.putExtra(EXTRA_INTENT, intent);
		intentActivityForResult.putExtra(EXTRA_REQUEST_CODE, generatedCode);
		intentActivityForResult.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intentActivityForResult);
		
		return generatedCode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Without a display listener, or from a screen of this app (the app never left), the result
		// is delivered at once. Otherwise one thread checks every 500 ms, with no limit, until the app
		// reports appResumed, and then delivers it on the main thread.
		ComponentName screen = ((Intent)getIntent().getParcelableExtra(EXTRA_INTENT)).getComponent();
		boolean ownScreen = screen != null && getPackageName().equals(screen.getPackageName());
		if(mAppStateListener != null && !ownScreen && !isUserReturnedToApp()){
			// The user has not returned to the app yet: wait for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!isUserReturnedToApp()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.e("mce", MessageFormatter.format("[ActivityForResult] (onActivityResult) Exception: " + e));
							break;
						}
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onActivityResult(requestCode, resultCode, data);
						}
					});
				}
			}).start();

			return;
		}

		ActivityResultRunnable callback = map.get(requestCode);
		
		// A code with no callback, whether unknown or already consumed, only closes the activity.
		if(callback == null){
			finish();
			return;
		}
		
		// Removed before running so that a throwing callback is still not called again.
		map.remove(requestCode);
		try{
			callback.run(resultCode, data);
		} catch (Exception e){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ActivityForResult] (onActivityResult) Exception: ", e)));
		}

		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(2131427357);

		initAppLifecycleListener();
		
		Bundle bundle = getIntent().getExtras();	
		Intent intent = bundle.getParcelable(EXTRA_INTENT);
		mRequestCode = bundle.getInt(EXTRA_REQUEST_CODE, 0);
		
		// The wrapped intent carries the same request code as this activity.
		intent.putExtra(EXTRA_REQUEST_CODE, mRequestCode);
		// Listen for cancel requests
	    LocalBroadcastManager.getInstance(this).registerReceiver(mCancelReceiver,
				new IntentFilter(ACTION_CANCEL_ACTIVITY));

		// When nothing resolves the intent, the callback gets ACTIVITY_NOT_FOUND (-2) with null
		// data instead of a launch.
		if(savedInstanceState != null){
			// The wrapped intent was already launched; its result arrives in onActivityResult.
		}
		else if(isActivityExists(intent))
			startActivityForResult(intent, mRequestCode);
		else{
			// Callback with ACTIVITY_NOT_FOUND:
			onActivityResult(mRequestCode, ACTIVITY_NOT_FOUND, null);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCancelReceiver);

		// The stop event is sent only when onCreate found a display service.
		if (mAppStateListener == null)
			return;

		try{
			JSONObject destroyData = new JSONObject().put("name", "stop");
			mAppStateListener.dispatchToEventListeners(destroyData);
		}catch(JSONException e){
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ActivityForResult] (onDestroy) failed to stop app listener: ", e)));
		}
	}
}
