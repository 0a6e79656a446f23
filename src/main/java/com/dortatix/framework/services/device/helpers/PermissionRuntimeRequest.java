/*
 * Activity that asks the user for runtime permissions and reports the outcome to its caller
 * through setResult. onCreate calls requestRuntimePermissions, which narrows the intent's
 * "requirePermissions" list to what PermissionManager reports as required at runtime. It then
 * shows the system dialog, or goes straight to onRequestPermissionsResult when nothing is left to
 * request. That callback records never-ask-again denials, and checkDone recomputes the required
 * list and picks one of the RESULT_ codes before finishing.
 */
package com.dortatix.framework.services.device.helpers;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import strings.StringJoins;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import logging.MessageFormatter;

import androidx.core.content.ContextCompat;

import androidx.core.app.ActivityCompat;

public class PermissionRuntimeRequest extends Activity {
	
	public static int 
		RESULT_REQUESTED_ALL_GRANTED = 0,
   		RESULT_REQUESTED_NOT_ALL_GRANTED = 1,
    	RESULT_REQUESTED_NONE_GRANTED = 2,
		RESULT_FAILED_TO_QUERY_PERMISSIONS = 3,
		RESULT_DENIED_ALL_NEVER_AGAIN = 4;

	private static final int
		REQUEST_CODE_RUNTIME_PERMISSIONS = 0,
		REQUEST_CODE_WRITE_SETTINGS = 1;
	
	private boolean shouldRequestRuntime = false;
	/**
	 * Ends true only when at least one permission was denied without rationale and none was denied
	 * with rationale, in any order; checkDone reports RESULT_DENIED_ALL_NEVER_AGAIN before any
	 * count check.
	 */
	private boolean userDeniedAllNeverAgain = false;
	/**
	 * Counts the permissions from getRequiredPermissions before the coarse-location addition, so
	 * an added coarse location is not included in this count.
	 */
	private int mNumberOfRequestedPermissions = 0;
	
	private void checkDone() {
		
		if (userDeniedAllNeverAgain) {
			
			setResult(RESULT_DENIED_ALL_NEVER_AGAIN);
			finish();
			return;
		}

		try {
			int numberOfNeededPermissions = getRequiredPermissions().length;
			if(numberOfNeededPermissions == 0) {
				setResult(RESULT_REQUESTED_ALL_GRANTED);
				finish();
				
			} else if (mNumberOfRequestedPermissions == numberOfNeededPermissions) {
				setResult(RESULT_REQUESTED_NONE_GRANTED);
				finish();
				
			} else {
				setResult(RESULT_REQUESTED_NOT_ALL_GRANTED);
				finish();	
			}
		} catch (PackageManager.NameNotFoundException e) {
			setResult(RESULT_FAILED_TO_QUERY_PERMISSIONS);
			finish();
		}
	}
	
	private String[] getRequiredPermissions() throws PackageManager.NameNotFoundException {

		String []allPermissions = PermissionManager.getRequiredRuntimePermissions(this);
		String []requestedPermissions = new String[] {};

		try {
			requestedPermissions = getIntent().getStringArrayExtra("requirePermissions");
		}
		catch (Exception e) {

			Log.e("mce",MessageFormatter.format(StringJoins.join("[PermissionRuntimeRequest] (getRequiredPermissions) Failed to get required permissions: ", e)));
		}
		
		// A missing extra (null), an empty one or a failed read all fall back to every permission
		// PermissionManager lists.
		if (requestedPermissions == null || requestedPermissions.length == 0)
			requestedPermissions = allPermissions;
		
		// Keep only the requested permissions that are required at runtime:
		List<String> allPermissionsList = Arrays.asList(allPermissions);
		Vector<String> temp = new Vector<String>();
		int numReqPermissions = requestedPermissions.length;
		// Keeps the caller's order and any duplicates; entries not in allPermissions are dropped.
		for (int i = 0; i < numReqPermissions; i++) {
			String reqPermission = requestedPermissions[i];
			if (allPermissionsList.contains(reqPermission))
				temp.add(reqPermission);
		}
		requestedPermissions = temp.toArray(new String[]{});

		return requestedPermissions;
	}
	
	private void requestRuntimePermissions() {

		String []permissionsToRequest;
		
		try {
			permissionsToRequest = getRequiredPermissions();
			mNumberOfRequestedPermissions += permissionsToRequest.length;
			
			if (permissionsToRequest.length > 0) {

				shouldRequestRuntime = true;
				
				// Coarse location is added only on API 30 (Android 11) and above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					
					// Request coarse location along with fine location when it isn't granted yet:
					try {
						ArrayList<String> permissionsToRequestList = new ArrayList<String>(Arrays.asList(permissionsToRequest));
						
						if (permissionsToRequestList.contains(Manifest.permission.ACCESS_FINE_LOCATION) &&
								!permissionsToRequestList.contains(Manifest.permission.ACCESS_COARSE_LOCATION)) {
							
							if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								
								permissionsToRequestList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
								permissionsToRequest = permissionsToRequestList.toArray(new String[]{});
							}							
						}	
					} 
					catch (Exception e) {

						Log.e("mce",MessageFormatter.format("[PermissionRuntimeRequest] (requestRuntimePermissions) failed to handle location permission: " + e));
					}
				}

				ActivityCompat.requestPermissions(this, permissionsToRequest, REQUEST_CODE_RUNTIME_PERMISSIONS);
			}
			else {

				// No dialog is shown; because shouldRequestRuntime is still false, the callback
				// skips the denial loop and goes straight to checkDone.
				onRequestPermissionsResult(REQUEST_CODE_RUNTIME_PERMISSIONS, new String[] {}, new int[] {});
			}
		} 
		catch (PackageManager.NameNotFoundException e) {

			setResult(RESULT_FAILED_TO_QUERY_PERMISSIONS);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(2131427370);

		requestRuntimePermissions();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {

		// requestCode is not checked; the denial loop runs only after a real request, and the
		// zero-length arrays from an interrupted dialog make it do nothing.
		if (shouldRequestRuntime) {

			boolean deniedWithRationale = false;
			for (int i = 0, len = permissions.length; i < len; i++) {

				String permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

					if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

						// denied without "never ask again":
						userDeniedAllNeverAgain = false;
						deniedWithRationale = true;
					}
					else {
						// denied with "never ask again":
						PermissionManager.setShouldShowStatus(this, permission);
						// Becomes true only when no earlier denial in this loop had a rationale; a
						// later denial with a rationale resets it to false.
						userDeniedAllNeverAgain = !deniedWithRationale;
					}
				}
			}
		}
		
		checkDone();
	}

}
