package com.dortatix.framework.services.device.execute.executables;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import strings.StringJoins;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

import promise.Promise;

import deviceinfo.ResultCode;

import logging.MessageFormatter;

/**
 * Times HTTP connection setup to a URL one or more times. Each sample is reported as progress and
 * the average as the result.
 */
public class PingTest extends ExecutableObject {
	private ResultCode nErrorCode = ResultCode.generalError;

	private final JSONObject jsResult = new JSONObject();
	
	public PingTest(short executeType, int nContext, Promise promise, Context _ctxContext, Object... params) {

		super( executeType, nContext, _ctxContext, promise, params);
		
		try{
			jsResult.put("type", "pingTestResult");
		}
    	catch (Exception e)
    	{
    		Log.e("mce", MessageFormatter.format(StringJoins.join("PingTest Exception (Setting result type): ", e)));
        }
	}

	@Override
	public boolean internalExecute(Object ... params) 
    {    		
		try{

			Pinger pinger = this.new Pinger();
			
			// params[0] is the URL. params[1] sets the ping count only when it is an int. The
			// default count is 1.
			if (params.length > 1 
				&& (params[1].getClass().equals(int.class) || params[1].getClass().equals(Integer.class)))
			{
				pinger.SetAmount( (int)params[1] );//Send int to Pinger
			}
			
			pinger.SetUrl((String)(params[0]));

			Thread pingerThread = new Thread(pinger);
			pingerThread.start();
		}catch(Exception e){
			Log.e("mce", MessageFormatter.format(StringJoins.join("Execute PingHost Exception: ", e)));
		}

		return true;
	}
	
	public class Pinger implements Runnable{
		
		String sUrl = "";
		int nNumberOfPings = 1;
		int nNumberOfPingsDone = 0;
		long ping = -1;
		long uAllPings = 0;

		public long GetPing() {
			return ping;
		}
		
		public void SetAmount(int nNumberOfPings) {
			this.nNumberOfPings = nNumberOfPings;
		}

		public void SetUrl(String sUrl) {
			this.sUrl = sUrl;
		}
	
		@Override
		public void run() 
		{
			try{
				for (int i = 0; i < nNumberOfPings; ++i)
				{
					// Each iteration races a connect thread against a 3500 ms timer. Whichever
					// first sets what=1 under this monitor wins, and the later one is ignored.
					final Message msgPingWaiter = Message.obtain();//use message with its thread-syncing for the threads
					msgPingWaiter.what = 0;//0 will mean "no results yet"
					msgPingWaiter.obj = -1;
					
					try 
					{
						final Thread pingerThread = new Thread(new Runnable() {

							@Override
							public void run() {
								
								try {
									// Measures connection setup only. No request is sent and no
									// response is read.
									long pingTime = System.currentTimeMillis();;
									HttpURLConnection urlConnection = (HttpURLConnection) new URL(sUrl).openConnection();
									urlConnection.setConnectTimeout(3500);
									urlConnection.setReadTimeout(3500);
									urlConnection.connect();
									pingTime = System.currentTimeMillis() - pingTime;
									urlConnection.disconnect();
									
									synchronized (msgPingWaiter) {
										if (msgPingWaiter.what == 0)//Make sure only the first result is taken, and only if the timeout hasn't occurred yet
										{
											msgPingWaiter.what = 1;//1 will mean "results received"
											msgPingWaiter.obj = pingTime;//ping value
											
											nErrorCode = ResultCode.success;
											
											msgPingWaiter.notify();//Notify the main thread that results have been received
										}
									}
								} catch (Exception e) {
									// When connect throws, only the timer can complete the
									// iteration, after 3500 ms.
									Log.e("mce", MessageFormatter.format(StringJoins.join("PingTest pingerThread iteration Exception: ", e)));
								}
									
							}
						});
						
						Thread timeoutThread = new Thread(new Runnable() {
						
							@Override
							public void run() {
								
								try 
								{
									Thread.sleep(3500);
									synchronized (msgPingWaiter) {
										if (msgPingWaiter.what == 0)//Make sure only the first result is taken, and only if the other thread didn't set it yet
										{
											msgPingWaiter.what = 1;//1 will mean "results received"
											// A timeout is reported as -1.
											msgPingWaiter.obj = (long)(-1);//ping value
											
											nErrorCode = ResultCode.success;
											
											msgPingWaiter.notify();//Notify the main thread that results have been received
										}
									}
								} catch (Exception e) {
									Log.e("mce", MessageFormatter.format(StringJoins.join("PingTest-timeoutThread iteration Exception: ", e)));
								}
									
							}
						});
						
						pingerThread.start();
						timeoutThread.start();
						
						synchronized (msgPingWaiter)//Use msgPingWaiter for thread syncing
						{
							// The check means a notify that fired before this wait is not lost.
							if (msgPingWaiter.what == 0)//If the other thread hasn't already set the results
							{
								msgPingWaiter.wait();//Wait until the first notify is called from the other thread
							}
						}
					} catch (Exception e) {
						Log.e("mce", MessageFormatter.format("PingTest Exception: " + e));
					}
					
					// Samples of -1 or of 3500 ms or more count as failed and are reported as -1.
					ping = (long)msgPingWaiter.obj;
					if ((ping != -1) && (ping < 3500))//We'll only count "good" pings in the average
					{
						uAllPings += ping;
						++nNumberOfPingsDone;
					}
					else
						ping = -1;
					
					JSONArray values = new JSONArray();

					try
			    	{
						JSONObject progress = new JSONObject();
						progress.put("type", "pingTestProgress");
						// Each progress update is [{"type":"pingTestProgress","value":ping}].
						// enqueue wraps it under "progress".
						progress.put("value", ping);
						values.put(0, progress);
								
						enqueue(values);
						Thread.sleep(100);
			        }
			    	catch (Exception e)
			    	{
			    		Log.e("mce", MessageFormatter.format("PingTest Exception (Setting progress type & value): " + e));
			        }
				}
			}catch(Exception e){
				Log.e("mce", MessageFormatter.format(StringJoins.join("PingTest Exception: ", e)));
			}

			// Integer average of good samples only. For example, 120 and 131 give 251/2 = 125.
			// When there are no good samples, ping stays -1.
			if (nNumberOfPingsDone > 0)
				ping = uAllPings / nNumberOfPingsDone;
			
			try 
			{
				//Set result value
				jsResult.put("value", ping);
			}
			catch (Exception e){
				Log.e("mce", MessageFormatter.format("PingTest Exception (Setting result value): " + e));
			} finally {
				enqueueResult(jsResult, nErrorCode);
			}
			
		}
		
	}

}
