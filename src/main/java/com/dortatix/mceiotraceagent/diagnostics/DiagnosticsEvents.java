/*
 * Builds a per-session event hub on the shared greenrobot EventBus. The Start, Ready, Send,
 * SendResponse, Post and Done methods post inner event objects, and the bus delivers each one to
 * every registered instance through the matching onEvent overload. Because the events are inner
 * classes, each carries the session id of the instance that posted it, and NotifyRunnables runs an
 * instance's handlers only when that id matches its own. Handlers are added per event kind with
 * the On methods, and an instance stops receiving after its own DoneEvent.
 */
package com.dortatix.mceiotraceagent.diagnostics;

import de.greenrobot.event.EventBus;

import android.util.Log;

import strings.StringJoins;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

import logging.MessageFormatter;

public class DiagnosticsEvents {
	
	 public DiagnosticsEvents(int nSessionID){
		 m_nSessionId = nSessionID;
		 // the shared event bus, created on first use
		 m_eventBus = EventBus.getDefault();
		 // Subscribes this instance; it is removed again when its session's DoneEvent arrives.
		 m_eventBus.register(this);
		 
	 }
	 
	 EventBus m_eventBus;

	 public void Start(JSONObject params){
		 m_eventBus.post(new StartEvent(params));	    	 
	 }
	 
	 public void Ready(){
		 m_eventBus.post(new ReadyEvent());	    	 
	 }
	 
	 /**
	  * Adds context and type fields to the caller's own object before posting; if a put fails, the
	  * error is logged and the event is still posted.
	  */
	 public void Send(JSONObject send, UUID id){
		 try {
			 send.put("context", id.toString());
			 send.put("type", "send");
		} catch (JSONException e) {
			Log.e("mce", MessageFormatter.format( StringJoins.join("[SendEvent] (Send) Exception: ", e) ));
		}
		 m_eventBus.post(new SendEvent(send, id));	    	 

	 }
	 
	 public void SendResponse(JSONObject sendResponse, UUID id){
		 m_eventBus.post(new SendResponseEvent(sendResponse, id));
	 }
	 
	 /**
	  * Like Send, tags the caller's object in place, here with only a type, and posts even if
	  * tagging fails.
	  */
	 public void Post(JSONObject post){

		 try {
			 post.put("type", "post");
		} catch (JSONException e) {
			Log.e("mce", MessageFormatter.format( StringJoins.join("[StartEvent] (Post) Exception: ", e) ));
		}

		 m_eventBus.post(new PostEvent(post));	    	 

	 }
	 
	 public void Done(JSONObject params){
		 m_eventBus.post(new DoneEvent(params));
	 }
	 
	 /**
	  * Non-static inner class: GetSessionID reads m_nSessionId from the instance that created the
	  * event, so an event posted by session 3 reports 3 to every receiver.
	  */
	 public class DiagnosticsEvent{
		 public int GetSessionID(){
			 return m_nSessionId;
		 }

	 }
	 
	 public class StartEvent extends DiagnosticsEvent{
		 
		 public JSONObject params;
		 
		 public StartEvent(JSONObject params){
			 this.params = params;
		 }
	 }
	 
	 public class ReadyEvent extends DiagnosticsEvent{
		 public ReadyEvent(){
		 }
	 }
	 
	 public class PostEvent extends DiagnosticsEvent{
		 
		 public JSONObject post;
		 
		 public PostEvent(JSONObject post){
			 this.post = post;
		 }
	 }
	 
	 public class SendEvent extends DiagnosticsEvent{
		 
		 public JSONObject send;
		 public UUID id;
		 
		 public SendEvent(JSONObject send, UUID id){
			 this.send = send;
			 this.id = id;
		 }
	 }
	 
	 public class SendResponseEvent extends DiagnosticsEvent{
		 
		 public JSONObject sendResponse;
		 public UUID id;
		 
		 public SendResponseEvent(JSONObject sendResponse, UUID id){
			 this.sendResponse = sendResponse;
			 this.id = id;
		 }
	 }
	 
	 public class DoneEvent extends DiagnosticsEvent{
		 
		 public JSONObject doneParams;
		 
		 public DoneEvent(JSONObject params){
			 this.doneParams = params;
		 }
	 }

	 int m_nSessionId;
	 
	 /**
	  * Example: instances for sessions 3 and 4 both receive an event posted by session 3; only
	  * session 3's handlers run, in the order they were added.
	  */
	 private void NotifyRunnables(DiagnosticsEvent data, Vector<EventHandler> runnables)
	 {
		 if (data.GetSessionID() == m_nSessionId){
			 Iterator i = runnables.iterator();
			 while (i.hasNext()){
				 EventHandler r = (EventHandler) i.next();
				 r.onEvent(data);
			 }
		 }

	 }
	 	 
	 /**
	  * One handler list per event kind; an On call appends, and nothing here removes handlers.
	  */
	 Vector<EventHandler> m_onReadyRunnables = new Vector<EventHandler>();
	 Vector<EventHandler> m_onStartRunnables = new Vector<EventHandler>();
	 Vector<EventHandler> m_onPostRunnables = new Vector<EventHandler>();
	 Vector<EventHandler> m_onSendRunnables = new Vector<EventHandler>();
	 Vector<EventHandler> m_onSendResponseRunnables = new Vector<EventHandler>();
	 Vector<EventHandler> m_onDoneRunnables = new Vector<EventHandler>();
		
	 public void OnReady(EventHandler eventHandler){
		 m_onReadyRunnables.add(eventHandler);
	 }
	 
	 public void OnStart(EventHandler eventHandler){
		 m_onStartRunnables.add(eventHandler);
	 }
	 
	 public void OnPost(EventHandler eventHandler){
		 m_onPostRunnables.add(eventHandler);
	 }
	 
	 public void OnSend(EventHandler eventHandler){
		 m_onSendRunnables.add(eventHandler);
	 }
	 
	 public void OnSendResponse(EventHandler eventHandler){
		 m_onSendResponseRunnables.add(eventHandler);
	 }
	 
	 public void OnDone(EventHandler eventHandler){
		 m_onDoneRunnables.add(eventHandler);
	 }

	public void onEvent(ReadyEvent event) {

		NotifyRunnables(event, m_onReadyRunnables);
	}
	
	public void onEvent(StartEvent event) {

		NotifyRunnables(event, m_onStartRunnables);
	}
	
	public void onEvent(PostEvent event) {

		NotifyRunnables(event, m_onPostRunnables);
	}
	
	public void onEvent(SendEvent event) {

		NotifyRunnables(event, m_onSendRunnables);
	}
	
	public void onEvent(SendResponseEvent event) {

		
		NotifyRunnables(event, m_onSendResponseRunnables);
	}
	
	/**
	 * Handlers run before unregistering, so OnDone handlers still see the final event.
	 */
	public void onEvent(DoneEvent event) {

		
		NotifyRunnables(event, m_onDoneRunnables);
		
		// unsubscribe this instance from the event bus when its own session is done
		if (event.GetSessionID() == m_nSessionId)
			m_eventBus.unregister(this);
	}

}
