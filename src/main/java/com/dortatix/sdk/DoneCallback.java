package com.dortatix.sdk;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Callback trigger when send background task is done
 */
public interface DoneCallback extends Serializable {

    /**
     * Called when background task is done
     * @param response gets background task results
     */
    void onTrigger(JSONObject response);
}
