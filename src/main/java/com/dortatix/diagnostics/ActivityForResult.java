/*
 * Runs an intent for a result from any Context, including non-activity ones, by way of a
 * trampoline activity. startActivityForResult stores the callback in a static map under a fresh
 * request code, then starts this activity in a new task carrying the target intent and that code.
 * onCreate registers a cancel receiver, then starts the target for result under the same code, or
 * reports ACTIVITY_NOT_FOUND at once if no activity can handle it. onActivityResult looks up,
 * removes and runs the callback, then finishes. cancel sends the request code out so that the
 * matching trampoline drops its callback and finishes.
 */
package com.dortatix.diagnostics;

import S.c_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import strings.StringJoins;

import base.BaseActivity;

import java.util.HashMap;

import logging.MessageFormatter;

public class ActivityForResult extends BaseActivity {

	public static final String EXTRA_INTENT = "ActivityForResult.extra.intent";
	public static final String EXTRA_OPTIONS = "ActivityForResult.extra.options";
	public static final String EXTRA_REQUEST_CODE = "ActivityForResult.extra.requestCode";
	public static final String ACTION_CANCEL_ACTIVITY = "ActivityForResult.action.cancel";
    public static final int ACTIVITY_NOT_FOUND = -2;
	/**
	 * Request code counter; it is pre-incremented, so the first code handed out is 1 and codes
	 * stay positive, which the cancel receiver relies on by ignoring codes of 0 or below.
	 */
	private static int globalContext;
	/**
	 * Static, so it outlives each trampoline instance. An entry is removed when its result is
	 * delivered or its trampoline is cancelled.
	 */
	private static final HashMap<Integer, ActivityResultRunnable> mContextMap = new HashMap<Integer, ActivityResultRunnable>();
	/**
	 * Request code of this trampoline instance, read from the launching intent in onCreate; it
	 * stays 0 until then, and the cancel receiver never matches 0.
	 */
	private int mContext = 0;
	private final BroadcastReceiver mCancelReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle input = intent.getExtras();

			if (input == null) {
				return;
			}
			// A cancel intent without the extra defaults to 0, which the check below rejects.
			int requestCode = input.getInt(ActivityForResult.EXTRA_REQUEST_CODE, 0);

			if (requestCode > 0 && requestCode == mContext) {
				// if there was such context then destroy activity
				// when canceling the original context
				mContextMap.remove(mContext);
				finish();
			}
		}
	};

	public ActivityForResult() {
		super();
	}

	public abstract static class ActivityResultRunnable {
		abstract public void run(final int resultCode, final Intent intent);
	}

	/**
	 * Builds a cancel intent carrying requestCode and passes it to c_2; mCancelReceiver is
	 * registered for the same action and acts only when the code equals its own.
	 */
	public static void cancel(Context context, int requestCode) {
		Intent intent = new Intent(ACTION_CANCEL_ACTIVITY);
		intent.putExtra(EXTRA_REQUEST_CODE, requestCode);
		c_2.a(context).c(intent);
	}

	/**
	 * Check if targetIntent is have any activity to handle it
	 *
	 * @param targetIntent
	 * @return true if there is at least one activity, otherwise false
	 */
	private boolean isActivityExists(final Intent targetIntent) {
		// MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, the
		// category startActivity adds to implicit intents.
		return getPackageManager().queryIntentActivities(targetIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Unlike isActivityExists, this is static, returns false for a null intent, and resolves with
	 * no flags.
	 */
	public static boolean isIntentWorks(Context context, Intent intent) {
		return (intent != null && context.getPackageManager()
				.resolveActivity(intent, 0) != null);
	}

	/**
	 * Registers the callback before starting the trampoline, so onActivityResult can find it
	 * there, and returns the code to pass to cancel. Example: with globalContext at 4, the
	 * callback is stored under 5 and 5 is returned.
	 */
	public static int startActivityForResult(Context context, Intent intent,
			Integer requestCode,
			ActivityResultRunnable activityResultRunnable) {
		int requestContext = ++globalContext;

		mContextMap.put(requestContext, activityResultRunnable);

		Intent targetIntent = new Intent(context.getApplicationContext(),
				ActivityForResult.class);
		targetIntent.putExtra(EXTRA_INTENT, intent);
		targetIntent.putExtra(EXTRA_REQUEST_CODE, requestContext);
		// Needed because context may be an application or service context, and those cannot start
		// an activity outside a new task.
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(targetIntent);
		return requestContext;
	}

	/** {@inheritDoc} */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode here is this trampoline's own code, because onCreate started the target
		// under mContext.
		final ActivityResultRunnable runnable = mContextMap.get(requestCode);

		// no runnable registered for this request code
		if (runnable == null) {
			finish();
			return;
		}

		// Removed before running, so the callback runs at most once and the static map drops it
		// even if the callback throws.
		mContextMap.remove(requestCode);

		try {
			runnable.run(resultCode, data);
		} catch (Exception ex) {
			// Callback exceptions are logged rather than rethrown, so finish below still runs.
			Log.e("mce", MessageFormatter.format(StringJoins.join("[ActivityForResult] (onActivityResult) Exception: ", ex)));
		}

		finish();
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activity_for_result);

		final Bundle bundle = this.getIntent().getExtras();
		// Both startActivityForResult overloads put these two extras into the launching intent.
		final Intent intent = bundle.getParcelable(EXTRA_INTENT);
		this.mContext = bundle.getInt(EXTRA_REQUEST_CODE, 0);

		intent.putExtra(EXTRA_REQUEST_CODE, this.mContext);

		c_2.a(this).b(
				mCancelReceiver,
				new IntentFilter(ACTION_CANCEL_ACTIVITY)
		);

		// A recreated instance finds the target already started by the earlier instance; returning
		// here avoids launching it a second time.
		if (savedInstanceState != null) {
			return;
		}

        // When nothing resolves, the direct call delivers ACTIVITY_NOT_FOUND (-2) with null data
        // to the callback and finishes, rather than letting startActivityForResult throw
        // ActivityNotFoundException.
        if (isActivityExists(intent)) {
		    // will route to onActivityResult
		    startActivityForResult(intent, this.mContext);
        } else {
	    // will route to onActivityResult
            onActivityResult(this.mContext, ACTIVITY_NOT_FOUND, null);
        }
	}

	@Override
	public void onDestroy() {
		// Pairs with the c_2 registration in onCreate, so a destroyed trampoline no longer reacts
		// to cancel intents.
		c_2.a(this).d(mCancelReceiver);
		super.onDestroy();
	}

	/**
	 * Same steps as the overload above, except that it takes no requestCode argument.
	 */
	public static int startActivityForResult(Context context, Intent intent,
			ActivityResultRunnable activityResultRunnable) {
		int requestContext = ++globalContext;

		mContextMap.put(requestContext, activityResultRunnable);

		Intent targetIntent = new Intent(context.getApplicationContext(),
				ActivityForResult.class);
		targetIntent.putExtra(EXTRA_INTENT, intent);
		targetIntent.putExtra(EXTRA_REQUEST_CODE, requestContext);
		targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(targetIntent);
		return requestContext;
	}
}
