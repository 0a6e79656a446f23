package com.dortatix.framework.services.switchservice.receivers;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Telephony;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dortatix.framework.R;
import com.dortatix.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class SMSSetDefault extends Activity {

	public static final String ACTION_SMSDEAFULT_ACTION = "com.dortatix.sms.SMSSetDefaultAction";
	public static final String ACTION_CLOSE_SMS_ACTIVITY = "com.dortatix.mceiotraceagent.sms.CloseActivityFilter";
	
	public static final String ACTION_SMSDEAFULT_DONE = "com.dortatix.sms.ACTION_SMSDEAFULT_DONE";
	
	public static final String EXTRA_SMS_APP_TO_CHANGE = "SMSAppToChange";
	public static final String EXTRA_NUMBER_OF_ATTEMPTS = "NumberOfAttempts";
	public static final String EXTRA_SHOW_MESSAGE = "ShowMessage";
	public static final String EXTRA_RESULT = "Result";
	
	private boolean m_bContinueLoop = true;
	private String m_strSMSAppToChange = "";
	private final List<BroadcastReceiver> m_finishReceivers = new ArrayList<BroadcastReceiver>();
	
	// Repeatedly asks the system to make the requested app the default SMS app (optionally after a prompt)
	// and broadcasts whether it succeeded.
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_smsset_default);
		
		try {
			registerFinishReceiver();		
			
			m_strSMSAppToChange = getIntent().getExtras().getString(EXTRA_SMS_APP_TO_CHANGE);
			int nNumberOfAttempts = getIntent().getExtras().getInt(EXTRA_NUMBER_OF_ATTEMPTS, 3);
			boolean bShowMessage = getIntent().getExtras().getBoolean(EXTRA_SHOW_MESSAGE, false);
			
			if(m_strSMSAppToChange == null)
				m_strSMSAppToChange = "com.google.android.talk";	
			
			SmsOnclickListener onClickListener = new SmsOnclickListener(m_strSMSAppToChange, nNumberOfAttempts, this); 
			if(bShowMessage)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setIcon(R.drawable.ic_launcher);
				alertDialog.setTitle(R.string.sms_revert_default_header);
				alertDialog.setMessage(R.string.sms_revert_default_content);
				alertDialog.setPositiveButton(R.string.sms_revert_default_button, onClickListener);
				alertDialog.show();
			}
			else
				onClickListener.onClick(null, 0);
		}
		catch(NullPointerException e) {Logger.log("[SMSSetDefault] NullPointerException at SMSSetDefaultSmsPackage - " + e.toString());}
		catch (Exception e) {Logger.log(e.getMessage());}
	}	
	
	
	private void stopWindowLooping()
	{
		m_bContinueLoop = false;
	}
	
	private void registerFinishReceiver()
	{
		IntentFilter filter = new IntentFilter(ACTION_CLOSE_SMS_ACTIVITY);        
		BroadcastReceiver receiver = new BroadcastReceiver() {
		        public void onReceive(Context context, Intent intent)
		        {
		                if (intent.getAction() != null && intent.getAction().equals(ACTION_CLOSE_SMS_ACTIVITY))
		                {
		                	stopWindowLooping();
		                	finish();
		                }
		        }
		};
		
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		m_finishReceivers.add(receiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (BroadcastReceiver receiver : m_finishReceivers)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
	}
	
	private void done()
	{
		Intent intent = new Intent(ACTION_SMSDEAFULT_DONE);
		String strPkgName = getDefaultSmsPackage();
		intent.putExtra(EXTRA_RESULT, (m_strSMSAppToChange.compareTo(strPkgName) == 0)); 
		
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		finish();
	}
	
	private class SmsOnclickListener implements DialogInterface.OnClickListener 
	{
		private int m_nCallIter = 0;
		private String m_strSMSApp = "";
		private int m_nNumberOfAttempts = 4;
		
		public SmsOnclickListener(String strSMSApp, int nNumberOfAttempts, Context context)
		{
			m_strSMSApp = strSMSApp;
			m_nNumberOfAttempts = nNumberOfAttempts;
			registerFinishReceiver(context);
		}     
		
		private void registerFinishReceiver(Context context)
		{
			IntentFilter filter = new IntentFilter(ACTION_CLOSE_SMS_ACTIVITY);        
			BroadcastReceiver receiver = new BroadcastReceiver() {
			        public void onReceive(Context context, Intent intent)
			        {
			                if (intent.getAction() != null && intent.getAction().equals(ACTION_CLOSE_SMS_ACTIVITY))
			                {
			                	stopWindowLooping();
			                	finish();
			                }
			        }
			};
			
			LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
			m_finishReceivers.add(receiver);
		}
		
	    @Override
        public void onClick(DialogInterface dialog, int which) {
	    	new Thread(new Runnable() { 
	  	      public void run() {
	  	    	  if(m_nCallIter >= m_nNumberOfAttempts || !m_bContinueLoop)
	  	    	  {
	  	    		done();
	  	    		return;	  	    			  
	  	    	  }  	    	 
	  	    	  
	  	    	m_nCallIter++;
	  	    	Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
	  	    	intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, m_strSMSApp);
	  	    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	  	    	startActivity(intent);
	  	    	
	  	    	ActivityManager activityManager = (ActivityManager)SMSSetDefault.this.getSystemService (Context.ACTIVITY_SERVICE);
	  	    	boolean bStart = false;  	  	    	
	  	    	String strPkgName = "";
	  	    	
	  	    	while(!bStart && m_bContinueLoop)
	  	    	{
		  	    	 List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(20);
		 	    	 for(ActivityManager.RunningTaskInfo task : taskInfo)
		 	    	 {
		 	    		 
		 	    		if((task.baseActivity.getClassName().compareToIgnoreCase("com.android.settings.SmsDefaultDialogWarningPopup") == 0 || task.baseActivity.getClassName().compareToIgnoreCase("com.android.settings.SmsDefaultDialog") == 0) && !bStart)
		 	    		{
		 	    			bStart = true;
		 	    			break;
		 	    		}		 	    		 								 	    		
		 	    	 } 
		 	    	 
		 	    	strPkgName = getDefaultSmsPackage();
		 	    	if(m_strSMSApp.compareToIgnoreCase(strPkgName) == 0)
		 	    		break;
	  	    	}  	 
	  	    	
	  	    	while(bStart && m_bContinueLoop)
	  	    	{
	  	    		 bStart = false;
	  	    		 
		  	    	 List< ActivityManager.RunningTaskInfo > taskInfo = activityManager.getRunningTasks(20);
		 	    	 for(ActivityManager.RunningTaskInfo task : taskInfo)
		 	    	 {
		 	    		 
		 	    		if((task.baseActivity.getClassName().compareToIgnoreCase("com.android.settings.SmsDefaultDialogWarningPopup") == 0 || task.baseActivity.getClassName().compareToIgnoreCase("com.android.settings.SmsDefaultDialog") == 0) && !bStart)
		 	    		{
		 	    			bStart = true;
		 	    			break;
		 	    		}		 	    		 								 	    		
		 	    	 } 
		 	    	 
		 	    	strPkgName = getDefaultSmsPackage();
		 	    	if(m_strSMSApp.compareToIgnoreCase(strPkgName) == 0)
		 	    		break;
	  	    	}    	    	
	  	    	
	  	    	strPkgName = getDefaultSmsPackage();
	  	    	if(m_strSMSApp.compareTo(strPkgName) == 0)
	  	    		done();
	  	    	else
	  	    	{
	  	    		try { 
	  	    			SmsOnclickListener.this.onClick(dialog, which);
	  	    		}
	  	    		catch(Exception e) {
	  	    			Logger.log("[SmsSetDefault] Exception - " + e.toString());
	  	    		}
	  	    	}
	  	      }
		    }).start();
        }
	}
	
	private String getDefaultSmsPackage()
	{
		String strRetVal = Telephony.Sms.getDefaultSmsPackage(SMSSetDefault.this);
		if(strRetVal == null)
			strRetVal = "";
		
		return strRetVal;
	}
	
}
