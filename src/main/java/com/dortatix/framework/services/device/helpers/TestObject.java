/*
 * Base for an operation that reports through a Promise: progress goes to dispatchLatest as
 * {"progress": o} and the final value goes to resolve as {"result": o}, optionally reshaped first
 * by ConvertDiagnosticResultObject. The constructor builds an acknowledgement Handler on the main
 * Looper, waits until it exists and wraps it in m_msgrAck. It then stores its arguments and runs
 * Execute(args) when nContext is non-zero and APISupported() is true. A message with what == -1
 * sent to that handler sets m_bExecuted and notifies m_msgExecuteNotifier.
 */
package com.dortatix.framework.services.device.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import strings.StringJoins;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import promise.Promise;

import logging.MessageFormatter;

public class TestObject
{
    public Context m_ctxContext = null;

    protected boolean m_bExecuted = false;

    public int m_nContext;

    protected Message m_msgExecuteNotifier = new Message();
    protected Message m_msgHandlerAssigned = new Message();

    public Handler m_handlerAck = null;
    public Messenger m_msgrAck = null;
    private Promise mPromise = null;
    public short mExecuteType = 0;
    
    public TestObject(
    		                final short executeType, 
    		                int nContext, 
    		                Context ctxContext, 
    		                Promise promise, 
    		                Object... args
    		            )
    {
    	Runnable r = new Runnable() {
			
			@Override
			public void run() {
				

				m_handlerAck = new Handler() {
		            @Override
		            public void handleMessage(Message msg) {
		                super.handleMessage(msg);
		                
		                if (msg.what == -1)
		                {
		                    synchronized (m_msgExecuteNotifier) {
		                    	try { 
		                    		m_bExecuted = true;
		                    		m_msgExecuteNotifier.notify();
		                    	}
		                        catch(Exception e) { Log.d("mce" ,MessageFormatter.format("TestObject Execute Exception: " + e)); }
		                    }
		                }
		            }
		        };
		        
		        synchronized(m_msgHandlerAssigned) {
                	try { m_msgHandlerAssigned.notify(); }
                    catch(Exception e) { }
                }
			};
    	};
    		
    	// An Activity context or a main-thread caller builds the handler right here on the current
    	// thread's Looper; any other caller posts the Runnable to the main Looper and blocks below
    	// until it runs.
    	if (Activity.class.isInstance(ctxContext) || Looper.myLooper() == ctxContext.getMainLooper())
            r.run();
        else
            new Handler(ctxContext.getMainLooper()).post(r);
    	            
        synchronized(m_msgHandlerAssigned)
        {
        	// The null check and the Runnable's notify share the m_msgHandlerAssigned lock, so if
        	// the Runnable already finished, the wait is skipped and the notification cannot be
        	// lost.
        	if (m_handlerAck == null)
        	{
        		try { m_msgHandlerAssigned.wait(); }
        		catch(Exception e)  {}
        	}
        }
        
        m_msgrAck = new Messenger(m_handlerAck);
        
    	m_ctxContext = ctxContext;
    	m_nContext = nContext;

    	Message.obtain();
    	mPromise = promise;
    	mExecuteType = executeType;
    	// Execute runs last, after the Promise and fields are set; in this class it returns false
    	// and APISupported returns true, and both are public and can be overridden.
    	if (m_nContext != 0 && APISupported())
    		Execute(args);
    }
    
    public void Enqueue(Object o)
    {
        JSONObject progressObject = new JSONObject();
        try 
        {
            progressObject.put("progress", o);
        }
        catch (JSONException e) {
        }
        finally {
            // Placed in finally, so the Promise still receives the object even if put failed.
            mPromise.dispatchLatest(progressObject);
        }
    }
    
    public void EnqueueResult(Object o)
    {
        JSONObject resultObject = new JSONObject();
        try 
        {
            resultObject.put("result", o);
        }
        catch (JSONException e) {
        }
        finally {
            mPromise.resolve(resultObject);
        }
    }   
    
    /**
     * Builds {"type": "diagnosticsLibTestResult", "value": {"reason": extra[0].value, "result":
     * o.result}, "errorCode": 0}; reason is omitted when extra is missing or empty.
     */
    private Object ConvertDiagnosticResultObject(Object o)
    {
    	JSONObject resultObject = new JSONObject();
    	JSONObject diagnosticsLibTestResultObj = new JSONObject();
    	JSONArray extraJsonArray = null;
    	
    	try
    	{
    		diagnosticsLibTestResultObj = new JSONObject();
    		try {
    			extraJsonArray = ((JSONObject)o).getJSONArray("extra");
    		} catch(Exception e) { /* "extra" is optional */ }
    		
    		
    		if (extraJsonArray != null)
    		{
    			if (extraJsonArray.length() > 0)
    			{
    				String extraStr = extraJsonArray.getJSONObject(0).getString("value");
    				diagnosticsLibTestResultObj.put("reason", extraStr);
    			}
    		}
    		diagnosticsLibTestResultObj.put("result", ((JSONObject)o).getString("result"));
    		
    		resultObject.put("type", "diagnosticsLibTestResult");
    		resultObject.put("value", diagnosticsLibTestResultObj);
    		resultObject.put("errorCode", 0);
    	}
    	catch ( Exception e )
    	{
            // If o is not a JSONObject or lacks "result", the exception is logged and the
            // still-empty resultObject is returned.
            Log.d("mce", MessageFormatter.format(StringJoins.join("Exception in converting Object: ", e)));
    	}

    	return resultObject;
    }
    
    public void Enqueue(boolean isDiagnosticLibrary, Object o)
    {
        Enqueue(isDiagnosticLibrary ? ConvertDiagnosticResultObject(o) : o);
    }
    
    public void EnqueueResult(boolean isDiagnosticLibrary, Object o)
    {
        EnqueueResult(isDiagnosticLibrary ? ConvertDiagnosticResultObject(o) : o);
    } 
    
    public boolean APISupported()
    {
        return true;
    }

    public boolean Execute(Object... args)
    {
        return false;
    }
}
