package com.dortatix.framework.services.device.execute.executables;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.device.execute.MceAdminReceiver;

import org.json.JSONObject;

import promise.Promise;

import deviceinfo.ResultCode;

import logging.MessageFormatter;

/**
 * Wipes the device through DevicePolicyManager. If admin rights are missing, an admin activity is
 * started and given a Messenger so it can trigger the wipe later.
 */
public class FactoryResetObject extends ExecutableObject{
	private boolean mWipeUserData = false;
	private final JSONObject mResult = new JSONObject();
	private Handler mMessageHandler;
	private volatile Messenger mMessageHandlerWrapper;
	private final ComponentName mCompName;
	private final DevicePolicyManager mDpmService;

	public FactoryResetObject(short executeType, int nContext, Promise promise, Context ctxContext, Object... params)
	{
		super(executeType, nContext, ctxContext, promise, params);
		// The class name must match the admin receiver declared for this package.
		mCompName = new ComponentName(m_ctxContext.getPackageName(), "com.dortatix.framework.services.device.execute.MceAdminReceiver");
		mDpmService = (DevicePolicyManager) m_ctxContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// An optional first parameter must be a Boolean, or the cast throws.
		if (params.length > 0) {
			this.mWipeUserData = (boolean) params[0];
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The handler gets its own looper thread so Messenger messages are handled off the
				// caller's thread.
				Looper.prepare();

				mMessageHandler = new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(android.os.Message msg) {
						// Defaults to generalError and "cancelled". These become success only
						// after wipeData returns without throwing. The finally block always
						// resolves the promise.
						ResultCode resultCode = ResultCode.generalError;
						try {
							mResult.put("value", "cancelled");
							boolean active = mDpmService.isAdminActive(mCompName);
							int flags = 0;
							// Flags stay 0 unless user data is wiped. On API 28+ eSIM profiles are
							// wiped as well.
							if(mWipeUserData)
								flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P  ?
										DevicePolicyManager.WIPE_EXTERNAL_STORAGE | DevicePolicyManager.WIPE_EUICC :
										DevicePolicyManager.WIPE_EXTERNAL_STORAGE;
							if (active) {
								mDpmService.wipeData(flags);
								resultCode = ResultCode.success;
								mResult.put("value", "success");
							}
						} catch (Exception e) {
							Log.d("mce", MessageFormatter.format("[SystemExecutes] Exception (handleMessage):" + e));
						}finally{
							enqueueResult(mResult, resultCode);
						}
						return true;
					}
				});

				mMessageHandlerWrapper = new Messenger(mMessageHandler);
				Looper.loop();
			}
		}).start();
	}
	
	private void startAdminActivity(){
		Intent intentCreate = new Intent(m_ctxContext, MceAdminReceiver.AdminActivity.class);
		intentCreate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		Bundle bundle = new Bundle();
		// The admin activity receives the Messenger under the key "backwardsHandler".
		bundle.putParcelable("backwardsHandler", mMessageHandlerWrapper);
		intentCreate.putExtras(bundle);
		m_ctxContext.startActivity(intentCreate);
	}

    @Override
    public boolean internalExecute(Object ... params)
    {
    	Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The handler thread started by the constructor may not have made its Messenger yet.
					while (mMessageHandlerWrapper == null) {
						Thread.sleep(10);
					}
					mResult.put("type", mExecuteType);

					// Without admin rights the wipe goes through the admin activity. Otherwise the
					// handler is messaged directly.
					if (!mDpmService.isAdminActive(mCompName)) {
						startAdminActivity();
					} else {
						mMessageHandler.sendMessage(new android.os.Message());
					}
				} catch (Exception e) {
					Log.d("mce", MessageFormatter.format(StringJoins.join("[SystemExecutes] Exception (Execute):", e)));
				}
			}
		});

    	t.start();
    	return true;
    }
}
