/*
 * Runs a voice-call diagnostic inside the test-library framework. When the test starts, it cancels
 * the test if airplane mode is on or no usable SIM or radio is found. Otherwise it registers a
 * call-state listener, starts an overall timeout and, by testParam05, shows a contact list, shows
 * a dial pad or dials a preset number. When the listener sees a call go off-hook and then idle, it
 * reads a duration from the call log and asks the user through mDiagnosticsProxy whether the call
 * worked, with its own answer timeout. Each result path stops the timers and the listener, reports
 * through mDiagnosticsProxy.done and finishes the activity.
 */
package com.dortatix.diagnostics.Connectivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.content.CursorLoader;

import com.dortatix.diagnostics.MCERunnable;
import com.dortatix.diagnostics.R;
import com.dortatix.diagnostics.ResourcesLoader;
import com.dortatix.diagnostics.TestLibraryActivity;
import com.dortatix.logger.Logger;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsInterface;
import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsResultBuilder;
import com.dortatix.mceiotraceagent.diagnostics.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceCall extends TestLibraryActivity implements DiagnosticsInterface {
	private Context ctx;
	private int type;
	private int simState;

	ArrayAdapter<String> adapter;
	EditText inputSearch;
	ListView list;
	Toast toast;
	String toastparams = "";
	private boolean end_call = false;
	/**
	 * Filled by LoadContactsAyscn: names in query order plus a name-to-number map. A repeated name
	 * appears twice in the list, but the map keeps only the last number read, so both rows dial
	 * that number.
	 */
	private ArrayList<String> contacts = new ArrayList<String>();
	private HashMap<String, String> contactsPhoneNumber = new HashMap<String, String>();

	private int MinimumCallTime;
	private int callOptions;
	private Object m_testParam3;

	/**
	 * -1 means no off-hook state has been seen; the listener's IDLE handling acts only when this
	 * is positive.
	 */
	private long startCallTime = -1;
	private boolean eventFromCall = false;

	private int callDuration;

	private Button bCall;
	private Button bDel;
	private Button num0;
	private TextView tvNumber;
	private String numberCall = "";
	/**
	 * Set by makeCall and never cleared here, so once a call has been attempted internalOnPause
	 * and internalOnTestCancel do nothing.
	 */
	private boolean isCalled = false;
	private boolean showMaessage = false;
	/**
	 * Static, so they are shared by every instance of this class; cleanup shuts down whichever
	 * executors were last stored.
	 */
	private static ScheduledExecutorService timer;
	private static ScheduledExecutorService AlertTimer;
	private String defaultPhone;
	private EndCallListener endCallListener;

	// Runnables
	private Runnable Timeout = new MCERunnable(mThrowableHandler) {
		public void mce_run() {
			TestDone(false, true); // Go out with fail and timeout
		}
	};
	/**
	 * Scheduled after the pass/fail question is shown; if the user has not answered in time, the
	 * test fails with a timeout.
	 */
	private Runnable answerTimeout = new MCERunnable(mThrowableHandler)
	{
		public void mce_run() 
		{
			TestDone(false, true);
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ctx = this;
		// Tells the framework the activity is ready; the test itself begins when
		// internalOnTestStart is called.
		mDiagnosticsProxy.ready();
	}
	@Override
	public void  internalOnTestStart(JSONObject jsonTestParams) {
		// init test parameters
		int phoneType;
		InitTestDefaultParams();
		OverrideTestDefaultParams(jsonTestParams);

		TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

		// Validating if the device have a SIM card
		phoneType = telephonyManager.getPhoneType();
		String phoneNumber = telephonyManager.getLine1Number();
		simState = telephonyManager.getSimState();
		// Airplane mode is checked before the SIM checks, so it alone decides the CANCELED reason
		// and stops the test here.
		if(isAirplaneModeOn(this)){
			// Test return error
			// Sending results to lib
			if(toast!=null)
				toast.cancel();
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Airplane mode is active."));
			finish();
			return;
		}
		// Goes on when the device has a phone radio and either reports a line number or a SIM that
		// is not absent. A device with PHONE_TYPE_NONE is always cancelled, whatever its SIM
		// state.
		if((phoneType != TelephonyManager.PHONE_TYPE_NONE) &&  (phoneNumber!=null || simState!=TelephonyManager.SIM_STATE_ABSENT)){			
			// registers a listener that will be called when the status of an
			// incoming call change
			endCallListener = new EndCallListener();
			telephonyManager.listen(endCallListener,PhoneStateListener.LISTEN_CALL_STATE);

			// A new executor is made on each start; the deadline comes from "timeout" in seconds,
			// falling back to 60 when the key is missing or not an integer.
			timer = Executors.newSingleThreadScheduledExecutor();
			try
			{
				timer.schedule(Timeout, m_jsonTestParams.getInt("timeout"), TimeUnit.SECONDS);
			}
			catch(Exception e)
			{
				timer.schedule(Timeout, 60L, TimeUnit.SECONDS);
			}
			try{
				MinimumCallTime = m_jsonTestParams.getInt("testParam03");
			}catch(Exception e){
				MinimumCallTime = 5;
			}
			try{
				// Left unchanged, which is null on a first start, when testParam04 is missing.
				defaultPhone = m_jsonTestParams.getString("testParam04");
			}catch(Exception e){

			}
			try{
				callOptions = m_jsonTestParams.getInt("testParam05");
			}catch(Exception e){
				callOptions = 1;
			}
			// 1 shows contacts, 2 the dial pad and 3 dials defaultPhone; any other value shows
			// nothing and the test ends only through the timeout or a cancel.
			switch (callOptions) {
			case 1:
				openContactList();
				break;
			case 2:
				OpenDialPad();
				break;
			case 3:
				DialPredefinedNumber();
				break;
			default:
				break;
			}
		}else{
			// Test return error
			// Sending results to lib
			if(toast!=null)
				toast.cancel();
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.CANCELED).reason("Network not found (please make sure a valid SIM is inserted)."));
			finish();
		}
	}
	/**
	 * Treats any nonzero setting as on; a missing setting reads as 0, meaning off.
	 */
	private static boolean isAirplaneModeOn(Context context) {
		return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	}
	private class EndCallListener extends  PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// An IDLE state with no prior OFFHOOK, such as the state reported when the listener is
			// first registered, is ignored because startCallTime is still -1.
			switch (state) {

			case TelephonyManager.CALL_STATE_OFFHOOK:
				//start call counter
				startCallTime = System.currentTimeMillis();
				eventFromCall = true;
				break;

			case TelephonyManager.CALL_STATE_IDLE:
				//call ended. 
				if(startCallTime>0){
					end_call = true;
					get_Call_Duration();
				}
				// Both duration branches show the same question, so whether the call reached
				// MinimumCallTime does not change the outcome here; the user's answer decides it.
				if(startCallTime>0 && callDuration < MinimumCallTime){
					DisplayTestMessage(true);
					showMaessage = true;
				}
				if(startCallTime>0 && callDuration >= MinimumCallTime){
					DisplayTestMessage(true);
					showMaessage = true;
				}
				// Reset so that a later IDLE without a new call does not ask again.
				startCallTime = -1;
				eventFromCall = false;
				break;
			}
		}
	}
	private void openContactList(){
		setContentView(R.layout.activity_voice_call);
		inputSearch = (EditText) findViewById(R.id.inputSearch);
		list = (ListView) findViewById(R.id.listView1);

		// load contacts
		try{
			// The instruction toast is kept in a field so later steps can cancel it; it is shown
			// only when a SIM is present.
			toastparams = m_jsonTestParams.getString("testParam01");
			toast = Toast.makeText(ctx, toastparams, Toast.LENGTH_LONG);
			if(simState != TelephonyManager.SIM_STATE_ABSENT)
				toast.show();
		}catch(Exception e){
			Logger.error("[VoiceCall] (openContactList) Exception: " + e);
		}
		new LoadContactsAyscn().execute();

		// search field text listener
		inputSearch.addTextChangedListener(new TextWatcher() {

			// The adapter stays null until the contacts finish loading, so text typed before that
			// filters nothing.
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				// When user changed the Text					  
				if (adapter != null) {
					VoiceCall.this.adapter.getFilter().filter(cs.toString());
					VoiceCall.this.adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try{
					// Hide the instructions toast
					if (toast != null) {
						toast.cancel();
					}
				}catch(Exception e){
					Logger.error("[VoiceCall] (list.OnItemClickListener) Toast Exception: " + e);
				}
				String selectedPerson="";
				try {
					// The position refers to the adapter's filtered rows, so the name comes from
					// the adapter rather than from contacts.
					selectedPerson = (adapter.getItem(position)).toString();
					// make call
					eventFromCall = true;
					makeCall(contactsPhoneNumber.get(selectedPerson));
				} catch (Exception e) {
					Logger.error("[VoiceCall] (list.OnItemClickListener) Exception: " + e);
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}
	class LoadContactsAyscn extends AsyncTask<Void, Void, ArrayList<String>> {
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected ArrayList<String> doInBackground(Void... arg0) {
			 // Queries every phone row sorted by display name; a contact with two numbers yields
			 // two entries.
			 Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
			 while (phones.moveToNext()) {
			  String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			  String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
			  contactsPhoneNumber.put(name, phoneNumber);
			  contacts.add(name);
			 }
			 phones.close();
			return contacts;
		}  

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			super.onPostExecute(result);

			// Binding resources Array to ListAdapter
			adapter = new ArrayAdapter<String>(VoiceCall.this.getApplicationContext(),
					R.layout.text, result);
			list.setAdapter(adapter);
		}
	}
	private void OpenDialPad(){
		setContentView(R.layout.activity_dialpad);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON 
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD 
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED 
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		ResourcesLoader resLoader = ResourcesLoader.GetInstance(this);
		Typeface iconTF = resLoader.LoadFont("mce_icons_font.ttf");
		tvNumber = (TextView)findViewById(R.id.tv_number);
		bDel = (Button)findViewById(R.id.button_delete);
		bCall = (Button)findViewById(R.id.button_call);
		num0 = (Button)findViewById(R.id.button_num_0);
		bDel.setTypeface(iconTF);
		bCall.setTypeface(iconTF);
		// A long press on 0 appends "+" for international numbers.
		num0.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				numberCall = numberCall + "+";
				tvNumber.setText(numberCall);
				return true;
			}
		});
		bDel.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				numberCall ="";
				tvNumber.setText(numberCall);
				return true;
			}
		});
		
	}
	
	/**
	 * A digit button appends its label. Pressing call with an empty number only sets it to "0"
	 * without dialing, so a second press dials "0".
	 */
	public void buttonClick(View view){
		if(view.getId() == R.id.button_call){
			if((numberCall == null) || numberCall.isEmpty()){
				numberCall = "0";
			}else{
				makeCall(numberCall);
			}
		}else if(view.getId() == R.id.button_delete){
			numberCall = removeLastChar(numberCall);
		}else{
			numberCall = numberCall + ((Button)view).getText();
		}
		tvNumber.setText(numberCall);
	}
	/**
	 * isCalled is set before the attempt, so it stays true even when starting the call throws.
	 * ACTION_CALL dials at once and needs the CALL_PHONE permission; failures are only logged.
	 */
	private void makeCall(String numToCall) {
		isCalled = true;
		try {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + numToCall));
			startActivity(callIntent);
		} catch (Exception e) {
			Logger.error("[VoiceCall] (makeCall) Exception: " + e);
		}
	}
	/**
	 * A null or empty input is returned unchanged, so delete on an empty number is a no-op.
	 */
	private String removeLastChar(String str) {
		if(str==null || str.length()==0)
			return str;
		return str.substring(0, str.length()-1);
	}	
	private void DialPredefinedNumber(){
		makeCall(defaultPhone);
	}
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager 
		= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	/**
	 * Defaults include a 5-second minimum call time, contact-list mode (1), a 60-second test
	 * timeout and a 10-second answer timeout.
	 */
	@Override
	public void InitTestDefaultParams() {
		super.InitTestDefaultParams();
		m_testAskTitle = this.getString(R.string.VoiceCall_test_askHeader);
		m_testDescriptionStr = this.getString(R.string.VoiceCall_test_description);
		m_testParam1 = this.getString(R.string.VoiceCall_toast1);
		m_testParam2 = this.getString(R.string.VoiceCall_toast2);
		m_testParam3 = 5;
		m_testParam5 = 1;
		m_testTimeout = 60;
		m_alertTimeout = 10;
	}
	@Override
	public void OverrideTestDefaultParams(JSONObject testParams) {
		super.OverrideTestDefaultParams(testParams);
		initTestKey("testParam03", testParams);
		initTestKey("testParam04", testParams);
		initTestKey("testParam05", testParams);
	}
	private void DisplayTestMessage(final boolean fBRes)
	{
		// Posts to the main looper because it is called from the call-state listener, and the
		// question dialog is a UI action.
		Handler uiThreadHandler = new Handler(Looper.getMainLooper());
		uiThreadHandler.post(new MCERunnable(mThrowableHandler) {
			public void mce_run()
			{
				if (fBRes)
				{
					try
					{											
						// The passKey and failKey values are inserted without added quotes, so
						// they must already be valid JSON values; otherwise parsing throws, the
						// error is logged and no question or answer timer is set up.
						JSONArray askOptArray = new JSONArray("[{\"caption\" : "+m_jsonTestParams.getString("passKey")+", \"id\" : \"1\"},{\"caption\" :"+ m_jsonTestParams.getString("failKey")+", \"id\" : \"2\"}]");
						ResponseCallback callback = new ResponseCallback() {
							@Override
							public void onResponse(JSONObject jsonRes) {
								// Only an id of "1" passes. For example {"id":"2"}, or an id that
								// cannot be parsed, leaves results other than 1 and fails the
								// test.
								int results = 0;
								try {
									results = Integer.parseInt(jsonRes.getString("id"));
								} catch (Exception e) {
								}
								boolean fRes = results == 1;
								TestDone(fRes, false); // End test
							}
						};
						// askDescription is used as a format string, with 1 as its argument.
						if(showMaessage)mDiagnosticsProxy.askUser(m_jsonTestParams.getString("askTitle"), String.format(m_jsonTestParams.getString("askDescription"), 1), "normal", askOptArray, callback, ctx);
						AlertTimer = Executors.newSingleThreadScheduledExecutor();
						try
						{
							AlertTimer.schedule(answerTimeout, m_jsonTestParams.getInt("alertTimeout"), TimeUnit.SECONDS);
						}
						catch(Exception e)
						{
							AlertTimer.schedule(answerTimeout, 10L, TimeUnit.SECONDS);
						}
					}
					catch(Exception e)
					{
						Logger.error("[VoiceCall] (DisplayTestMessage) Exception: " + e);
					}
				}
			}
		});
	}
	@Override
	public void internalTestDone(boolean fResult, boolean fTimeout) {
		// The flag and the cleanup come before done and finish, so the timers and the listener
		// cannot fire a second result.
		m_bIsOnPauseCalledAfterTestDone = true;
		// Cleanup
		cleanup();
		stopCallListener();
		if (fResult)	
		{
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.PASS).reason("Test Success"));
		}
		else
		{
			Log.d("MCELog" , "failing headset");
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.FAIL).reason(fTimeout ? "Timeout" : "Test Failed"));
		}
		finish();
	}
	private void cleanup()	
	{
		if (timer != null)	
		{
			timer.shutdownNow();
		}
		if (AlertTimer != null)
		{
			AlertTimer.shutdownNow();
		}
		if (toast != null) 
		{
			toast.cancel();
		}
	}
	private void stopCallListener()
	{
		if (endCallListener != null)
		{
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(endCallListener, PhoneStateListener.LISTEN_NONE);
			endCallListener = null;
		}
	}
	@Override
	public void onBackPressed(){
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
	@Override
	public void internalOnPause() {
		if(!isCalled)
		{
			cleanup();
			if(eventFromCall)m_bIsOnPauseCalledAfterTestDone = true;
		}
	}
	@Override
	public void onTestCancelBackKey() {
		m_cancelMsg = "Back key pressed";
		onTestCancel();
	}
	@Override
	public void internalOnTestCancel(){
		if(!isCalled)
		{
			cleanup();
			m_bIsOnPauseCalledAfterTestDone = true;
			stopCallListener();
			mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.ABORTED).reason(m_cancelMsg));
			finish();
		}
	}
	@Override
	public void internalOnTestSkip() {
		cleanup();
		m_bIsOnPauseCalledAfterTestDone = true;
		stopCallListener();
		mDiagnosticsProxy.done(new DiagnosticsResultBuilder().result(DiagnosticsResultBuilder.Results.SKIPPED).reason(DiagnosticsResultBuilder.TEST_SKIPPED_REASON));
		finish();
	}
	/**
	 * Queries the call log with no filter or sort order and takes the DURATION value, in seconds,
	 * of the first row returned. If the log is empty, callDuration keeps its previous value, which
	 * is 0 initially. loadInBackground runs synchronously on the calling thread.
	 */
	private void get_Call_Duration() {
		CursorLoader callCursorLoader = new CursorLoader( getApplicationContext(), CallLog.Calls.CONTENT_URI, null, null, null, null );
		Cursor callCursor = callCursorLoader.loadInBackground();
		int durationColumn = callCursor.getColumnIndex(CallLog.Calls.DURATION);
		if ( callCursor.moveToNext() ) 
			callDuration = callCursor.getInt( durationColumn );
		callCursor.close();
	}

}
