package com.dortatix.framework.services.device.execute.executables;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

import deviceinfo.ResultCode;

/**
 * Base for device actions. execute() runs internalExecute on a new thread. Progress goes out
 * through enqueue and the final result through enqueueResult.
 */
public abstract class ExecutableObject {
	public short mExecuteType;
	protected Context m_ctxContext;
	protected int m_nContext;
	protected Object[] mExecuteParams;
	private Promise mPromise;
	
	public ExecutableObject(short executeType, int nContext, Context ctxContext, Promise promise, Object... executeParams)
	{
		m_ctxContext = ctxContext;
		m_nContext = nContext;
		mPromise = promise;
		mExecuteType = executeType;
		mExecuteParams = executeParams;
	}
	
	public void enqueue(Object latest)
	{
		// Progress is sent as {"progress": latest}. It is dispatched even if the put fails.
		JSONObject json = new JSONObject();
		try {
			json.put("progress", latest);
		} catch (JSONException e) {
		} finally{
			mPromise.dispatchLatest(json);
		}
	}
	
	public void execute() {
		if (apiSupported()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					internalExecute(mExecuteParams);
				}
			}).start();
		} else {
			// Unsupported actions are resolved immediately on the calling thread.
			enqueueResult(new JSONObject(), ResultCode.notSupported);
		}
	}
	
	public abstract boolean internalExecute(Object... params);
	
	public boolean apiSupported() {
		return true;
	}
	
	/**
	 * The caller's object is modified in place. The GUI receives {"result": {..., "errorCode":
	 * ordinal}}, so reordering ResultCode changes the reported codes.
	 */
	public void enqueueResult(JSONObject jsResult, ResultCode result){
		JSONObject resultForGui = new JSONObject();
		try {
			jsResult.put("errorCode", result.ordinal());
			resultForGui.put("result", jsResult);
		} catch (JSONException e) {
		} finally{
			mPromise.resolve(resultForGui);
		}
	}
}
