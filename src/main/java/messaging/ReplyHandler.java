package messaging;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import promise.Promise;

/**
 * Receives a service's replies on the caller's looper: "type" done, error or event, with "result" the
 * JSON text {"serviceResponse": ...}, settles or feeds the call's promise.
 */
public final class ReplyHandler extends Handler {
    public final Promise promise;

    public ReplyHandler(Looper looper, Promise promise) {
        super(looper);
        this.promise = promise;
    }

    @Override
    public final void handleMessage(Message msg) {
        String type = msg.getData().getString("type");
        String result = msg.getData().getString("result");
        if ("done".equals(type)) {
            this.promise.resolve(result);
        } else if ("error".equals(type)) {
            this.promise.reject(result);
        } else if ("event".equals(type)) {
            this.promise.dispatchLatest(result);
        }
    }
}
