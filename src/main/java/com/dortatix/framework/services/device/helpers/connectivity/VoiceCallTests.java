/*
 * Runs voice-call tests: Incoming waits for a call and reports its states, while Outgoing dials a
 * given number and reports its states. Each Execute posts the registration of a PhoneStateListener
 * to the main looper. The listener queues JSON state objects and, when the phone returns to idle
 * after a call, reads the newest call-log duration, queues it with a "done" result and unregisters
 * itself. An optional timeout in milliseconds makes the listener call HangupCall once the call
 * goes off-hook, and -1 means no hangup.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import promise.Promise;
import com.dortatix.framework.services.device.helpers.TestObject;

import java.lang.reflect.Method;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VoiceCallTests {
	
	public class Incoming extends TestObject
	{
		public Incoming(short nTestID, int nRepeatCount,
				Context ctx, Promise prRepeatPromise, Object... Params)
		{
			super(nTestID, nRepeatCount, ctx, prRepeatPromise, Params);
		}

		/**
		 * Params[0], if present, must be an Integer timeout in milliseconds. Registration happens
		 * later on the main looper, so this returns true before any listener exists.
		 */
		@Override
		public boolean Execute(Object... Params)
		{			
			Handler	mainHandler = new Handler(m_ctxContext.getMainLooper());
			final TelephonyManager tmMgr = (TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);

			Runnable alertMyMonitor = null;
			
			//we have optional parameter, pass it to the listener to schedule hangup
			if (Params.length > 0)
			{
				final int nCallTimout = (Integer)Params[0];
				
				alertMyMonitor = new Runnable() {

					@Override
					public void run() {
						tmMgr.listen(new InCallListener(nCallTimout), PhoneStateListener.LISTEN_CALL_STATE);
					}
				};		
			}
			else //no timeout - we don't hang up
			{
				alertMyMonitor = new Runnable() {

					@Override
					public void run() {
						tmMgr.listen(new InCallListener(-1), PhoneStateListener.LISTEN_CALL_STATE);
					}
				};	
			}
			
			
			mainHandler.post(alertMyMonitor);
			return true;
		}
		
		private class InCallListener extends PhoneStateListener
		{
			
			int m_nCallTimout = -1;
			
			/**
			 * Set on ringing, so a later idle is treated as the end of a received call rather than
			 * the resting state before one.
			 */
			boolean bCalled = false;
			public InCallListener(int nCallTimout)
			{
				super();
				m_nCallTimout = nCallTimout;
			}


			public void onCallStateChanged(int state,String incomingNumber)
			{
				super.onCallStateChanged(state, incomingNumber);
				if(state == TelephonyManager.CALL_STATE_RINGING)
				{
					bCalled = true;
					JSONObject joState = new JSONObject();
					try {
						joState.put("State", "ringing");
					} catch (Exception e) {
					}
					Enqueue(joState);
				}
			 
				// Off-hook means the incoming call was answered, and a non-negative timeout then
				// schedules the hangup.
				if((state == TelephonyManager.CALL_STATE_OFFHOOK))
				{	
					JSONObject joState = new JSONObject();
					try {
						joState.put("State", "accepted");
					} catch (Exception e) {
					}
					Enqueue(joState);

					//if we have hangup timeout
					if (m_nCallTimout > -1)
						HangupCall(m_ctxContext, m_nCallTimout);
					
				}
				else if (state == TelephonyManager.CALL_STATE_IDLE)
				{
					
					JSONObject jsResponse = new JSONObject();
					try
					{
						if (bCalled)
						{
							// The one-second pause before querying gives the just-ended call time
							// to appear in the call log. It blocks the thread the callback runs
							// on.
							Thread.sleep(1000);

							long nDuration = -1;
							//hung up, we need to read call logs 
							Cursor managedCursor = null;
							try
							{
								// Rows are sorted newest first, so the first row is the call that
								// just ended, and its DURATION is in seconds.
								managedCursor = m_ctxContext.getContentResolver().query( CallLog.Calls.CONTENT_URI,null, null,null, CallLog.Calls.DATE + " DESC");
								managedCursor.moveToFirst();
								int durationColumn = managedCursor.getColumnIndex( CallLog.Calls.DURATION);
								nDuration = managedCursor.getLong(durationColumn);
							}
							catch (Exception e)
							{
								// duration stays -1 when the call log cannot be read
							}
							finally
							{
								if (managedCursor != null)
									managedCursor.close();
							}
							
							jsResponse.put("Duration",nDuration);
							jsResponse.put("State", "idle");
							
							Enqueue(jsResponse);
							EnqueueResult("done");

							TelephonyManager tmMyMgr = (TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
							// Unregistering means a later call is not reported, so one test run
							// covers a single call.
							tmMyMgr.listen(this, PhoneStateListener.LISTEN_NONE); //stop listening
							
						}
						else
						{
							// An idle state seen before any ring only reports readiness, and the
							// listener stays registered.
							jsResponse.put("State", "ready");
							Enqueue(jsResponse);
						}
					}
					catch (Exception e)
					{
						//something went wrong
					}
					
				}
				
				
				
			}
			
		}
				
	}
	
	public class Outgoing extends TestObject
	{
		
		 TelephonyManager m_telephonyMgr = null;
		

		 
		public Outgoing(short nTestID, int nRepeatCount,
				Context ctx, Promise prRepeatPromise, Object... Params)
		{
			super(nTestID, nRepeatCount, ctx, prRepeatPromise, Params);
	
		}	
		
		@Override
		public boolean Execute(Object... Params)
		{			
			// Params[0] is the number to dial and the optional Params[1] is an Integer hangup
			// timeout in milliseconds. With no parameters, nothing is registered and false is
			// returned.
			if (Params.length > 0) //we need at least 1 argument
			{
				final TelephonyManager tmMgr = (TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);

				final String strNum = (String)Params[0];
				Runnable alertListener = null;
				
				//if we have hangup timeout
				if (Params.length > 1)
				{
					final int nCallTimout = (Integer)Params[1];
					 alertListener = new Runnable() {

						@Override
						public void run() {
							tmMgr.listen(new OutCallListener(strNum, nCallTimout), PhoneStateListener.LISTEN_CALL_STATE);
							}
						};
				}
				else
				{
					
					alertListener = new Runnable() {

						@Override
						public void run() {
							tmMgr.listen(new OutCallListener(strNum, -1), PhoneStateListener.LISTEN_CALL_STATE);
						
							}
						};
				}
				
				Handler	mainHandler = new Handler(m_ctxContext.getMainLooper());
				mainHandler.post(alertListener);
				
				
				return true;
			}

			return false; //Missing parameters
		}
		
		
		private class OutCallListener extends PhoneStateListener
		{
			boolean bCalled = false;
			String sNumber = "";

			int m_nCallTimout = -1;
			

			
			
			public OutCallListener(String sNum, int nCallTimout)
			{
				super();
				sNumber	= sNum;
				m_nCallTimout = nCallTimout;

			}
			
			
			public void onCallStateChanged(int state,String incomingNumber)
			{
				super.onCallStateChanged(state, incomingNumber);	 
				// Off-hook marks the call as started, whether it was placed here or was already
				// active when the listener registered.
				if((state == TelephonyManager.CALL_STATE_OFFHOOK))
				{
					bCalled = true;
					
					JSONObject joResult = new JSONObject();
					try
					{
						joResult.put("state", "in_call");
					}
					catch (Exception e)
					{
						
					}
					
					Enqueue(joResult);
					
					//if we have hangup timeout - hangup!
					if (m_nCallTimout > -1)
						HangupCall(m_ctxContext, m_nCallTimout);
					
				}
				else if (state == TelephonyManager.CALL_STATE_IDLE)
				{
					JSONObject jsResponse = new JSONObject();
					try
					{
						if (bCalled)
						{
							Thread.sleep(1000);

							long nDuration = -1;
							//hung up, we need to read call logs 
							Cursor managedCursor = null;
							try
							{
								managedCursor = m_ctxContext.getContentResolver().query( CallLog.Calls.CONTENT_URI,null, null,null, CallLog.Calls.DATE + " DESC");
								managedCursor.moveToFirst();
								int durationColumn = managedCursor.getColumnIndex( CallLog.Calls.DURATION);
								nDuration = managedCursor.getLong(durationColumn);
							}
							catch (Exception e)
							{
								// duration stays -1 when the call log cannot be read
							}
							finally
							{
								if (managedCursor != null)
									managedCursor.close();
							}
							
							jsResponse.put("Duration",nDuration);
							jsResponse.put("State", "idle");
							
							Enqueue(jsResponse);
							EnqueueResult("done");

							TelephonyManager tmMyMgr = (TelephonyManager)m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
							tmMyMgr.listen(this, PhoneStateListener.LISTEN_NONE); //stop listening
							
						}
						else
						{
							// The call is placed only from an idle callback before any call was
							// seen, which normally arrives right after registration while the
							// phone is idle. bCalled is then set so that the next idle ends the
							// test.
							Intent intent = new Intent(Intent.ACTION_CALL);
							intent.setData(Uri.parse("tel:" + sNumber));
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							m_ctxContext.startActivity(intent);
							
							bCalled = true;
							
							jsResponse.put("State", "ready");
							Enqueue(jsResponse);
						}
							
						
					}
					catch(Exception e)
					{
						//Something went wrong
						Log.d("MCELog", "Exception is " + e.getClass().getSimpleName());
					}
					
				}

			}
		}
	}
	
	

	/**
	 * Ends the current call after nTimeout milliseconds on a new single-thread scheduler.
	 * Reflection fetches the telephony manager's internal getITelephony object and invokes its
	 * endCall method. Any failure, such as a missing method or a permission error, is swallowed,
	 * and the call then simply stays up.
	 */
	public void HangupCall(final Context ctx, int nTimeout)
	{
		
		ScheduledExecutorService hangupExecutor = Executors.newSingleThreadScheduledExecutor();
		hangupExecutor.schedule(new Runnable()
		{  	
		    public void run()
		    {
				try 
				{
					TelephonyManager tmMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
					Method m = tmMgr.getClass().getDeclaredMethod("getITelephony");
				  	m.setAccessible(true);
					Object telephonyService = m.invoke(tmMgr); // Get the internal ITelephony object
				    telephonyService.getClass().getMethod("endCall").invoke(telephonyService); // Invoke its "endCall()" method
				} 
				catch (Exception e)
				{
				}
		    }
		    
		}, nTimeout, TimeUnit.MILLISECONDS);
		// The delayed hangup still runs; the thread ends after it.
		hangupExecutor.shutdown();
	
	}
	
}
