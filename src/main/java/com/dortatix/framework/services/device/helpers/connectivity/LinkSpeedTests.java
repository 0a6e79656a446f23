/*
 * Runs three network measurements as TestObject subclasses: repeated HTTP connect pings, one
 * connection-latency check and a timed download-throughput test. Each Execute reads its URL and
 * options from oArgs, starts a background thread and returns true at once. Results therefore
 * arrive later, with intermediate JSON objects passed to Enqueue and the final number to
 * EnqueueResult. The tests are inner classes, so they can only be created through a LinkSpeedTests
 * instance.
 */
package com.dortatix.framework.services.device.helpers.connectivity;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.device.helpers.TestObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

import promise.Promise;

import logging.MessageFormatter;

public class LinkSpeedTests
{
	public LinkSpeedTests() { }

	public class PingHost extends TestObject
	{
		public PingHost(short nObj, int nTraceResource, Context ctxContext, Promise traceTest, Object... oArgs)
		{
			super(nObj, nTraceResource, ctxContext, traceTest, oArgs);
		}

		public boolean Execute(Object... oArgs)
		{
			try
			{
				Pinger pinger = new Pinger();
	
				// The optional second argument sets the ping count; any other value leaves the
				// default of one ping.
				if(oArgs.length > 1 && (oArgs[1].getClass().equals(int.class) || oArgs[1].getClass().equals(Integer.class)))
					pinger.SetAmount((int)oArgs[1]);
				
				pinger.SetUrl((String) oArgs[0]);
	
				// The pings run off the calling thread. An exception before this point is only
				// logged, and true is returned either way.
				new Thread(pinger).start();
			} catch (Exception e) {Log.e("mce", MessageFormatter.format(StringJoins.join("[PingHost] (Execute) Exception: ", e)));}
			return true;
		}

		public class Pinger implements Runnable
		{
			String sUrl = "";
			int nNumberOfPings = 1;
			int nNumberOfPingsDone = 0;
			long ping = -1;
			long uAllPings = 0;
			
			public long GetPing() { return ping; }
			public void SetAmount(int nNumberOfPings) { this.nNumberOfPings = nNumberOfPings; }
			public void SetUrl(String sUrl) { this.sUrl = sUrl; }

			public void run()
			{
				try
				{
					for (int i = 0; i < nNumberOfPings; i++)
					{
						// The message serves as both lock and result slot: what 0 means undecided,
						// 1 means decided, and obj holds the elapsed milliseconds or -1. Using a
						// fresh message per ping keeps late threads from an earlier round away
						// from the current result.
						final Message msgPingWaiter = Message.obtain();
						msgPingWaiter.what = 0;
						msgPingWaiter.obj = -1;
						
						try
						{
							// Start ping thread
							new Thread(new Runnable () {
								public void run() 
								{
									try
									{
										long starttime = System.currentTimeMillis();
										HttpURLConnection rUrlConnection = (HttpURLConnection) new URL(sUrl).openConnection();
										
										rUrlConnection.setConnectTimeout(3500);
										rUrlConnection.setReadTimeout(3500);
										
										rUrlConnection.connect();
										
										long timetook = System.currentTimeMillis() - starttime;
										rUrlConnection.disconnect();
										// Only the first of the ping and timeout threads to get
										// here while what is still 0 writes a result; the later
										// one finds 1 and does nothing.
										synchronized(msgPingWaiter) 
										{
											if(msgPingWaiter.what == 0)
											{
												msgPingWaiter.what = 1;
												msgPingWaiter.obj = timetook;
												msgPingWaiter.notify();
											}
										}
									} catch (Exception e) {Log.e("mce", MessageFormatter.format(StringJoins.join("PingTest pingerThread iteration Exception: ", e)));}
								}
							}).start();
							
							// Start timeout thread
							new Thread(new Runnable () {
								public void run() 
								{
									try
									{
										// Matches the 3500 ms connect timeout, so a host that does
										// not answer is recorded as -1 after about that long, even
										// if the connection attempt hangs longer.
										Thread.sleep(3500);
										synchronized(msgPingWaiter) 
										{
											if(msgPingWaiter.what == 0)
											{
												msgPingWaiter.what = 1;
												msgPingWaiter.obj = (long)-1;
												msgPingWaiter.notify();
											}
										}
									} catch (Exception e) {Log.e("mce", MessageFormatter.format(StringJoins.join("PingTest-timeoutThread iteration Exception: ", e)));}
								}
							}).start();
							
							// Wait for completion and result
							synchronized(msgPingWaiter)
							{ 
								// Checking what before waiting keeps this thread from blocking
								// forever when a result was set and notified before the wait
								// began.
								if(msgPingWaiter.what == 0)
									msgPingWaiter.wait();
							}
						}
						catch (Exception e)
						{
						}
	
						ping = (long)msgPingWaiter.obj;
	
						// Only answers under 3500 ms count toward the average; any other answer is
						// reported as -1 for this round.
						if(ping != -1 && ping < 3500)
						{
							uAllPings = uAllPings + ping;
							nNumberOfPingsDone++;
						}
						else
							ping = -1;
						
						JSONObject values = new JSONObject();
						try
						{
							values.put("Ping", ping);
							Enqueue(values);
							// Each round's result is enqueued on its own, with a 100 ms pause
							// before the next ping.
							Thread.sleep(100);
						}
						catch (Exception e) {}
					}
	
				} catch (Exception e) {Log.e("mce", MessageFormatter.format(StringJoins.join("PingTest Exception: ", e)));}
				
				// The final result is the integer mean of the successful pings, e.g. 120, -1 and
				// 130 ms give 250 / 2 = 125. If none succeeded, ping is still -1.
				if(nNumberOfPingsDone > 0 )
					ping = uAllPings/nNumberOfPingsDone;
				EnqueueResult(ping);
			}
		}
	}

	public class LatencyTest extends TestObject
	{
		/**
		 * Takes the promise before the context, unlike the other tests, but hands both to the
		 * super constructor in the same order the other tests use.
		 */
		public LatencyTest(short nObj, int nTestResponse, Promise traceTestImp,
				Context ctxContext, Object... oArgs)
		{
			super(nObj, nTestResponse, ctxContext, traceTestImp, oArgs);
		}

		public boolean Execute(Object... oArgs)
		{
			final String strUrl = (String)oArgs[0];
			new Thread(new Runnable()
			{
				public void run()
				{
					long lTTRMs = -1; // time to open the connection in milliseconds, -1 on failure
					try
					{
						// Measures only the time taken by connect(), with caches off; no body is
						// read, and any failure reports -1.
						long lStartTime = System.currentTimeMillis();
                        URL url = new URL(strUrl);
                        URLConnection rUrlConnection = url.openConnection();
                        rUrlConnection.setUseCaches(false);
                        rUrlConnection.connect();

                        long bEndTime = System.currentTimeMillis();
                        lTTRMs = bEndTime - lStartTime;
					} catch (Exception e)
					{
						Log.e("mce", MessageFormatter.format(StringJoins.join("[LinkSpeedTests] (Execute) Exception: ", e)));
						lTTRMs = -1;
					}
					EnqueueResult(lTTRMs);
				}
			}).start();
			return true;
		}
	}

	public class DownlinkTest extends TestObject
	{
		public DownlinkTest(short nObj, int nTestResponse, Context ctxContext, Promise traceTest, Object... oArgs)
		{
			super(nObj, nTestResponse, ctxContext, traceTest, oArgs);
		}

		public boolean Execute(Object... oArgs)
		{
			DownSpeedTester downSpeedTester = new DownSpeedTester();
			
			downSpeedTester.SetDownUrl((String) oArgs[0]);
			downSpeedTester.SetStraceContext(m_nContext);
			// The second argument is the time limit in milliseconds, compared against elapsed
			// download time. It must be an Integer, or the cast throws on the caller's thread.
			downSpeedTester.SetTimeToFinish((int)oArgs[1]);
			new Thread(downSpeedTester).start();
			
			return true;
		}

		public class DownSpeedTester implements Runnable
		{
			String sDownUrl = "";
			double nDownLink = -1;
			int nTraceContext = 0;
			int nTimeToFinish = 0;
			
			public double GetDownSpeed() { return nDownLink; }
			public void SetDownUrl(String sDownUrl) { this.sDownUrl = sDownUrl; }
			public void SetStraceContext(int nTraceContext) { this.nTraceContext = nTraceContext; }
			public void SetTimeToFinish(int nTimeToFinish) { this.nTimeToFinish = nTimeToFinish;}
			
			public void run()
			{
				java.io.InputStream in = null;
				try
				{
					if(sDownUrl != null)
					{
						int nBytesRead = 0;
						// last byte read, -1 if nothing was read
						int nByteIn = -1;
						int nRead;
						
						long btime = -1;
						long btimeTemp = 0;
						long nTimePast = 0;
						
						URL url = new URL(sDownUrl);
						URLConnection urlConnection = url.openConnection();
                        urlConnection.setUseCaches(false);

                        // The content length is sent first and is -1 when the server gives none.
                        int contentLength = urlConnection.getContentLength();
                        JSONObject values = new JSONObject();
                        values.put("FileSize", contentLength);
                        Enqueue(values);

						// Timing starts after the content length is known. Reading that header
						// already opens the connection, so the measured time covers getting the
						// stream and reading the body.
						long startTime = System.currentTimeMillis();

                        in = urlConnection.getInputStream();

						btimeTemp = System.currentTimeMillis();

						boolean bStopFile = false;

						while (((nRead = in.read()) != -1))
						{
							nBytesRead ++;
							nByteIn = nRead;

							// The clock is checked only every 1024 bytes. A progress object goes
							// out when at least 500 ms have passed since the last one, and the
							// loop stops once total elapsed time reaches nTimeToFinish, so a limit
							// of 0 stops after the first 1024 bytes.
							if(nBytesRead % 1024 == 0)
							{
								btime = System.currentTimeMillis() - startTime;
								nTimePast = System.currentTimeMillis() - btimeTemp;
								if (nTimePast >= 500)
								{
									btimeTemp = System.currentTimeMillis();
									values = new JSONObject();
									values.put("BytesDownloaded", nBytesRead);
									values.put("TimePast", btime);
									Enqueue(values);
								}
								bStopFile = btime >= nTimeToFinish;
							}
							if(bStopFile)
								break;
						}

						// nByteIn stays -1 only when nothing was read, which gives a result of -1.
						// Otherwise the rate is in megabits per second, e.g. 1,048,576 bytes in
						// 2000 ms gives 8 / 2 = 4.0.
						if (nBytesRead < 0 || nByteIn == -1)
							nDownLink = -1;
						else
							nDownLink = (nBytesRead*8)/(1024.0*1024)/((System.currentTimeMillis() - startTime )/1000.0);
					}
				} catch (Exception e)
				{
					Log.d("mce", MessageFormatter.format("[DownSpeedTester] Exception: " + e));
				}
				finally
				{
					if(in != null)
					try
					{
						in.close();
					}
					catch(IOException ex) { Log.d("mce", MessageFormatter.format(StringJoins.join("[DownSpeedTester] failed to close stream: ", ex))); }
				}
				// Runs after the finally block, so a result is sent even after an exception; in
				// that case it is still -1.
				EnqueueResult(nDownLink);
			}
		}
	}
}
