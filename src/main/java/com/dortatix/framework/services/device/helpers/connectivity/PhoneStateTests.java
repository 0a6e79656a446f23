/*
 * Reports the phone's service state or signal strength once by registering a PhoneStateListener
 * with TelephonyManager. Each Execute posts the registration to the main looper and returns true
 * immediately. The listener's first callback builds the value, passes it to EnqueueResult and
 * unregisters itself with LISTEN_NONE. Both tests are inner classes of PhoneStateTests and use the
 * context field inherited from TestObject.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.device.helpers.TestObject;

import org.json.JSONObject;

import promise.Promise;

import logging.MessageFormatter;

public class PhoneStateTests
{
	public PhoneStateTests() { }
	
	@Deprecated()
	public class ServiceStateTest extends TestObject
	{
		TelephonyManager m_telephonyMgr = null;

		public ServiceStateTest(short nObj, int nTraceResource, Context ctxContext, Promise traceTest, Object... oArgs)
		{
			super(nObj, nTraceResource, ctxContext, traceTest, oArgs);
		}

		public class SignalStrengthListener extends PhoneStateListener
		{
			public void onServiceStateChanged (ServiceState serviceState)
			{
				super.onServiceStateChanged(serviceState);
				JSONObject values = new JSONObject();

				try
				{
					// Maps the state code to a label; any unlisted code becomes unknown.
					switch (serviceState.getState())
					{
					case ServiceState.STATE_EMERGENCY_ONLY:
						values.put("State", "emergency");
						break;
					case ServiceState.STATE_IN_SERVICE:
						values.put("State", "in_service");
						break;
					case ServiceState.STATE_OUT_OF_SERVICE:
						values.put("State", "out_of_service");
						break;
					case ServiceState.STATE_POWER_OFF:
						values.put("State", "radio_off");
						break;
					default:
						values.put("State", "unknown");
					};
					values.put("ManualSelection", serviceState.getIsManualSelection());
				} catch (Exception e) { Log.e("mce", MessageFormatter.format(StringJoins.join("[PhoneStateTests] (onServiceStateChanged) failed to sleep current thread ", e))); }
				// Runs even if a put failed, so the enqueued object may lack one or both keys; the
				// result passed on is always the string done.
				Enqueue(values);
				EnqueueResult("done");
				
				final TelephonyManager telMgr = (TelephonyManager) m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
				// Unregisters after the first callback so this test reports only once.
				telMgr.listen(this, PhoneStateListener.LISTEN_NONE);
				
			}
		}

		public boolean Execute(Object... oArgs)
		{
			new Handler(m_ctxContext.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					try
					{
						// This sleep blocks the main thread for one second before the listener is
						// registered.
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						Log.e("mce", MessageFormatter.format("[PhoneStateTests] (Execute) failed to sleep current thread " + e));
					}

					final TelephonyManager telMgr = (TelephonyManager) m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
					// The listener is created on the main thread, whose looper then delivers its
					// callbacks.
					telMgr.listen(new SignalStrengthListener(), PhoneStateListener.LISTEN_SERVICE_STATE);
				}
			});
			return true;
		}
	}

	public class SignalStrengthTest extends TestObject
	{
		TelephonyManager m_telephonyMgr = null;

		public SignalStrengthTest(short nObj, int nTraceResource, Context ctxContext, Promise traceTest, Object... oArgs)
		{
			super(nObj, nTraceResource, ctxContext, traceTest, oArgs);
		}

		public class SignalStrengthListener extends PhoneStateListener
		{
			public void onSignalStrengthsChanged(SignalStrength ss) 
			{
				super.onSignalStrengthsChanged(ss);
				JSONObject values = new JSONObject();
				Log.e("mce", MessageFormatter.format("[SignalStrength]  in onSignalStrengthsChanged"));
				try
				{
					if(ss.isGsm())
					{
						Log.e("mce", MessageFormatter.format("[SignalStrength] GSM!"));
						// A GSM value of 99 means unknown. Any other value is converted to dBm as
						// -113 + 2 × value, e.g. 10 gives -93.
						if(ss.getGsmSignalStrength() == 99) 
							values.put("Strength", "unknown");
						else
							values.put("Strength", -113 + (2 * ss.getGsmSignalStrength()));
					}
					else
					{
						Log.e("mce", MessageFormatter.format("[SignalStrength] Not GSM!"));
						values.put("Strength", ss.getCdmaDbm());
					}
					
					Log.e("mce", MessageFormatter.format("[SignalStrength] Enquing resul done"));
					// The result is either the string unknown or an integer in dBm.
					EnqueueResult( values.get("Strength") );
					// Stop listening once a value has been reported
					final TelephonyManager telMgr = (TelephonyManager) m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
					// This call sits inside the try, so an exception before it leaves the listener
					// registered and the next callback tries again.
					telMgr.listen(this, PhoneStateListener.LISTEN_NONE);
					
				}
				catch(Exception e) {Log.e("mce", MessageFormatter.format(StringJoins.join("[SignalStrength] Exception: ", e))); }
			}
		}

		public boolean Execute(Object... oArgs)
		{
			Log.e("mce", MessageFormatter.format("[SignalStrength] Executing"));
			new Handler(m_ctxContext.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					Log.e("mce", MessageFormatter.format("[SignalStrength]  run()"));
					final TelephonyManager telMgr = (TelephonyManager) m_ctxContext.getSystemService(Context.TELEPHONY_SERVICE);
					Log.e("mce", MessageFormatter.format("[SignalStrength]  Got TelephonyManager Service"));
					// Registration happens on the main looper, so the listener is bound to that
					// thread and its callbacks arrive there.
					telMgr.listen(new SignalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
					Log.e("mce", MessageFormatter.format("[SignalStrength]  After TelephonyManager.listen(new SignalStrengthListener(), PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);"));
				}
			});
			return true;
		}
	}


}
