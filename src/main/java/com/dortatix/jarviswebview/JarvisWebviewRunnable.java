/*
 * Holds the JSON that JarvisJSInterface attaches before calling run. Flow output is set on window
 * close, and the event object on each flow event. Subclasses read these through the getters inside
 * run.
 */
package com.dortatix.jarviswebview;

import org.json.JSONObject;

public abstract class JarvisWebviewRunnable implements Runnable {

    private JSONObject flowOutput;
    private JSONObject eventObject;

    public JarvisWebviewRunnable(JSONObject flowOutput) {
        setFlowOutput(flowOutput);
    }

    public JarvisWebviewRunnable() {
        this(null);
    }

    public void setFlowOutput(JSONObject flowOutput) {
        this.flowOutput = flowOutput;
    }

    public JSONObject getFlowOutput() {
        return flowOutput;
    }

    public void setEventObject(JSONObject eventObject) {
        this.eventObject = eventObject;
    }

    public JSONObject getEventObject() {
        return eventObject;
    }

    @Override
    abstract public void run();
}
