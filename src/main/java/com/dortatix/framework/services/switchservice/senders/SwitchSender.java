/*
 * Declares what every switch sender must provide: result-promise wiring, item counts, setup with
 * metadata and port, and a promise that yields item batches, all runnable on its own thread.
 */
package com.dortatix.framework.services.switchservice.senders;

import com.dortatix.framework.internals.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SwitchSender implements Runnable {

    public abstract void setPromise(String itemName, Promise promise);

    public abstract Promise getNextItem(int itemCount, JSONObject meta);

    public abstract void initSender(Promise promise, JSONObject itemsCount, int portNumber);

    public abstract int getCount();

    public abstract JSONArray getItemCount();
}
