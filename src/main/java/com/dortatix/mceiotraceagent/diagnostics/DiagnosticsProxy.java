/*
 * Bridges a diagnostics test to a DiagnosticsEvents channel: the constructor subscribes to start,
 * post and send-response events and routes them to a DiagnosticsInterface, while askUser, done and
 * ready send messages the other way. Messages are JSON envelopes of the form {"action": ...,
 * "args": {...}}, built and recognised by Notifications. send tags each outgoing message with a
 * random UUID, then blocks (or starts a thread that blocks) until the send-response handler stores
 * a reply under that UUID in m_sendResponses and notifies the lock registered in m_sendWaiters.
 * Both maps are shared between the calling thread and the event thread, so each access is
 * synchronized on the map itself.
 */
package com.dortatix.mceiotraceagent.diagnostics;

import android.content.Context;
import android.util.Log;

import strings.StringJoins;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class DiagnosticsProxy
{
	/**
	 * Created in the constructor from the diagnostics id; every outgoing call (Send, Done, Ready)
	 * and every handler registration goes through it.
	 */
	DiagnosticsEvents m_diagEvents = null;
	DiagnosticsInterface m_registeredInterface = null;

	/**
	 * Builds and tests message envelopes; each built message has an "action" string and an "args"
	 * object, and each isX check compares only the "action" field.
	 */
	public static class Notifications
	{

		private static final String SKIP = "skip";
		private static final String CANCEL = "cancel";
		private static final String ASK = "ask";
		private static final String ANSWER = "answer";
		private static final String CANCEL_BACK_KEY = "cancelBackKey";

		public static JSONObject answer(JSONObject answer)
		{
			JSONObject obj = new JSONObject();
			try {
				// The answer is nested as args.answer, which is the exact path askUser reads back
				// from a reply.
				obj = base(ANSWER, new JSONObject().put(ANSWER, answer));
			}
			catch (JSONException e)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (answer) Exception: ", e)));
			}
			return obj;
		}

		public static JSONObject ask(String type, String title, String description, JSONArray options, Context context)
		{
			JSONObject obj = new JSONObject();
			// A null or empty type falls back to Question.Type.NORMAL, so an ask with no type is
			// sent as "normal".
			if (type == null || type.length() == 0)
			{
				type = DiagnosticsProxy.Question.Type.NORMAL;
			}
			try
			{
				obj = base(ASK, new JSONObject()
						.put("type", type)
						.put("title", title)
						.put("description", description)
						.put("options", options)
						.put("context", context));
			}
			catch (JSONException e) { Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (ask) Exception: ", e))); }

			return obj;
		}

		/**
		 * On failure the partly filled object is still returned, so the builders in this class
		 * always hand back a non-null object.
		 */
		public static JSONObject base(String action, JSONObject args)
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("action", action);
				obj.put("args", args);
			}
			catch (Exception e)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (base) Exception: ", e)));
			}
			return obj;
		}

		public static JSONObject cancel()
		{
			return base(CANCEL, new JSONObject());
		}

		public static JSONObject cancelBackKeyPressed()
		{
			return base(CANCEL_BACK_KEY, new JSONObject());
		}

		private static boolean isAction(JSONObject jsonMsg, String action)
		{
			try
			{
				String msgAction = jsonMsg.getString("action");
				// A compareTo result of 0 means an exact, case-sensitive match; a message without
				// an "action" string, or a null message, lands in the catch and counts as no
				// match.
				if (msgAction.compareTo(action) == 0)
					return true;
				else
					return false;
			}
			catch (Exception e)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (isAction) Exception: ", e)));
				return false;
			}
		}

		public static boolean isAnswer(JSONObject jsonMsg)
		{
			return isAction(jsonMsg, ANSWER);
		}

		public static boolean isAsk(JSONObject jsonMsg)
		{
			return isAction(jsonMsg, ASK);
		}

		public static boolean isCancel(JSONObject jsonMsg)
		{
			return isAction(jsonMsg, CANCEL);
		}

		public static boolean isCancelBackKey(JSONObject jsonMsg)
		{
			return isAction(jsonMsg, CANCEL_BACK_KEY);
		}

		public static boolean isSkip(JSONObject jsonMsg)
		{
			return isAction(jsonMsg, SKIP);
		}

		public static JSONObject skip()
		{
			return base(SKIP, new JSONObject());
		}
	}

	public static class Question
	{
		public static class Type
		{
			public static final String NORMAL = "normal";
		}
		/**
		 * Builds one entry for the options array passed to askUser, e.g. option("Yes", "y") gives
		 * {"caption":"Yes","id":"y"}.
		 */
		public static JSONObject option(String caption, String id)
		{
			JSONObject obj = new JSONObject();
			try
			{
				obj.put("caption", caption).put("id", id);
			}
			catch (Exception e)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (option) Exception: ", e)));
			}
			return obj;
		}
	}

	// We use the constructor just to register the event handlers we are interested in
	public DiagnosticsProxy(int diagnosticsId, DiagnosticsInterface diagInterface)
	{
		m_diagEvents = new DiagnosticsEvents(diagnosticsId);
		m_registeredInterface = diagInterface;
		// The start event's params go straight to onTestStart; the cast expects DiagnosticsEvents
		// to deliver a StartEvent to this handler.
		m_diagEvents.OnStart(new EventHandler()
		{
			@Override
			public void onEvent(Object obj)
			{
				DiagnosticsEvents.StartEvent event = (DiagnosticsEvents.StartEvent) obj;
				m_registeredInterface.onTestStart(event.params);
			}
		});

		// Only cancel, skip and back-key cancel posts reach the interface; any other action, such
		// as ask or answer, is ignored here.
		m_diagEvents.OnPost(new EventHandler()
		{
			@Override
			public void onEvent(Object obj)
			{
				DiagnosticsEvents.PostEvent event = (DiagnosticsEvents.PostEvent) obj;
				JSONObject postMsg = event.post;
				if (Notifications.isCancel(postMsg))
					m_registeredInterface.onTestCancel();
				else if (Notifications.isSkip(postMsg))
					m_registeredInterface.onTestSkip();
				else if (Notifications.isCancelBackKey(postMsg))
					m_registeredInterface.onTestCancelBackKey();
			}
		});
		m_diagEvents.OnSendResponse(new EventHandler()
		{
			@Override
			public void onEvent(Object obj)
			{
				// Matches a reply to its pending send by the UUID that send passed to Send.
				DiagnosticsEvents.SendResponseEvent event = (DiagnosticsEvents.SendResponseEvent) obj;
				UUID id = event.id;
				JSONObject args = event.sendResponse;
				try
				{
					Waiter waiter;
					synchronized (m_sendWaiters)
					{
						waiter = m_sendWaiters.get(id);
					}
					// A reply whose id has no registered waiter (never sent, or already removed by
					// send) is dropped and never stored.
					if (waiter != null)
					{
						// Storing the reply and notifying while holding the waiter's lock pairs
						// with send's check-then-wait under the same lock: either send sees the
						// stored reply before waiting, or it is already waiting when notify fires,
						// so the wakeup is not lost.
						synchronized(waiter.lock)
						{
							synchronized (m_sendResponses)
							{
								m_sendResponses.put(id, args);
							}
							waiter.lock.notify();
						}
					}
				}
				catch (Exception e)
				{
					Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (DiagnosticsProxy) Exception: ", e)));
				}
			}
		});
	}

	/**
	 * Wraps the per-send lock object so the response handler can find it by UUID.
	 */
	public class Waiter
	{
		Object lock;
		public Waiter(Object _lock)
		{
			lock = _lock;
		}
	}

	/**
	 * Pending sends keyed by UUID; an entry lives from just before Send until the reply is taken
	 * or the wait is interrupted.
	 */
	HashMap<UUID, Waiter> m_sendWaiters = new HashMap<UUID, Waiter>();
	/**
	 * Replies keyed by UUID, filled by the send-response handler and emptied by send when it takes
	 * the reply.
	 */
	HashMap<UUID, JSONObject> m_sendResponses = new HashMap<UUID, JSONObject>();
	/**
	 * With a null callback, blocks until the reply arrives and returns it; otherwise returns null
	 * at once and delivers the reply on a new thread. Exceptions are logged and yield null.
	 */
	private JSONObject send(JSONObject msg, final ResponseCallback callback)
	{
		final UUID sendID = UUID.randomUUID();
		final Object waiter = new Object();
		JSONObject jsonObj = null;
		try
		{
			synchronized (m_sendWaiters)
			{
				// Registering before Send means a reply that arrives immediately still finds its
				// waiter instead of being dropped.
				m_sendWaiters.put(sendID, new Waiter(waiter));
			}
			m_diagEvents.Send(msg, sendID);
			if (callback == null)
			{
				synchronized (waiter)
				{
					boolean responded;
					synchronized (m_sendResponses)
					{
						responded = m_sendResponses.containsKey(sendID);
					}
					// The reply may already be stored if the handler ran between Send and taking
					// this lock; checking first avoids waiting for a notify that has already
					// happened.
					if (!responded)
						waiter.wait(); // This will be notified when this ID receives a response
					synchronized (m_sendResponses)
					{
						jsonObj = m_sendResponses.remove(sendID);
					}
				}
				synchronized (m_sendWaiters)
				{
					m_sendWaiters.remove(sendID);
				}
			}
			else
			{
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							synchronized (waiter)
							{
								boolean responded;
								synchronized (m_sendResponses)
								{
									responded = m_sendResponses.containsKey(sendID);
								}
								if (!responded)
									waiter.wait(); // This will be notified when this ID receives a response
								JSONObject response;
								synchronized (m_sendResponses)
								{
									response = m_sendResponses.remove(sendID);
								}
								synchronized (m_sendWaiters)
								{
									m_sendWaiters.remove(sendID);
								}
								// The callback runs on the helper thread while that thread still
								// holds the waiter lock.
								callback.onResponse(response);
							}
						}
						catch (Exception e)
						{
							Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (send) Exception_1: ", e)));
						}
					}
				}).start();
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag and unregisters the id so a late reply is discarded; the
			// method then returns null.
			Thread.currentThread().interrupt();
			synchronized (m_sendWaiters)
			{
				m_sendWaiters.remove(sendID);
			}
			Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (send) Exception_2: ", e)));
		}
		catch (Exception e)
		{
			Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (send) Exception_2: ", e)));
		}
		return jsonObj;
	}

	/**
	 * Sends an ask message and extracts args.answer from the reply. With a callback it returns
	 * null immediately and passes the extracted answer to the callback later; without one it
	 * blocks and returns the answer, or null if the reply is missing or lacks args.answer.
	 */
	public JSONObject askUser(String title, String description, String type, JSONArray options, final ResponseCallback callback, Context ctx)
	{
		JSONObject jsonResult = null;
		JSONObject msg = Notifications.ask(type, title, description, options, ctx);
		JSONObject userAnswer=null;
		if (callback != null)
		{
			send(msg, new ResponseCallback()
			{
				@Override
				public void onResponse(JSONObject answer)
				{
					try
					{
						// A reply without args.answer is logged, and the caller's callback is not
						// invoked.
						JSONObject callbackAnswer = answer.getJSONObject("args").getJSONObject("answer");
						callback.onResponse(callbackAnswer);
					}
					catch (JSONException e)
					{
						Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (askUser) Exception_1: ", e)));
					}
				}
			});
		}
		else
		{
			jsonResult = send(msg, null);
			try
			{
				if (jsonResult != null)
					userAnswer = jsonResult.getJSONObject("args").getJSONObject("answer");
			}
			catch (JSONException e)
			{
				Log.e("mce", MessageFormatter.format(StringJoins.join("[DiagnosticsProxy] (askUser) Exception_2: ", e)));
			}
		}
		return userAnswer;
	}

	public void done(DiagnosticsResultBuilder resultBuilder)
	{
		// Sends the builder's JSON object as accumulated so far as the final result.
		m_diagEvents.Done(resultBuilder.build());
	}

	public void ready()
	{
		m_diagEvents.Ready();
	}

}
