/*
 * A Runnable whose kind picks one of two bodies: kind 4 calls a service method for an incoming
 * message and wires the returned promise to reply listeners, and every other kind writes a held
 * string into a TextView and may reveal a progress bar and a second label. Callers must fill the
 * five untyped slots to match the kind, because run() casts them without checks.
 */
package app.tasks;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dortatix.framework.services.IncomingMessageHandler;
import com.dortatix.framework.services.ResultReplier;
import com.dortatix.framework.services.Service;

import promise.Promise;

import org.json.JSONObject;

public final class DispatchTask implements Runnable {
    // Selects which body run() executes; the fields below hold that body's arguments.
    public final int kind;
    public Object first;
    public Object second;
    public Object third;
    public Object fourth;
    public Object fifth;

    public DispatchTask() {
        this.kind = 0;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                DispatchTask dispatchTask = this;
                IncomingMessageHandler incomingMessageHandler = (IncomingMessageHandler)dispatchTask.first;
                // The service is reached through the handler's owner listener, and the Integer in
                // second and the JSONObject in third become the call's arguments.
                Promise promise = Service.invokeServiceMethod((Service)incomingMessageHandler.owner.listener.target, (Integer)dispatchTask.second, (JSONObject)dispatchTask.third);
                // With a null promise nothing is stored and no listener is attached.
                if (promise == null) return;
                // The promise is stored under the Integer in fourth before any listener is added.
                Service.getPromiseContextMap((Service)incomingMessageHandler.owner.listener.target).put((Integer)dispatchTask.fourth, promise);
                // Each replier gets this task plus a code (2, 1 or 0) that tells the latest,
                // resolve and reject events apart.
                promise.addLatestListener(new ResultReplier(2, dispatchTask));
                promise.addResolveListener(new ResultReplier(1, dispatchTask));
                promise.addRejectListener(new ResultReplier(0, dispatchTask));
                return;
            }
        }
        // Every kind except 4 reaches this body, including the 5 set by the view constructor.
        DispatchTask dispatchTask = this;
        // The one-element array is read when the task runs, so a value stored after construction
        // is the one shown.
        String text = ((String[])dispatchTask.third)[0];
        ((TextView)dispatchTask.second).setText(text);
        if (((boolean[])dispatchTask.fourth)[0]) {
            ((ProgressBar)dispatchTask.fifth).setVisibility(View.VISIBLE);
            ((TextView)dispatchTask.first).setVisibility(View.VISIBLE);
        }
    }

    public DispatchTask(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * otherTextView lands in first, not last, and is the label shown alongside the progress bar.
     */
    public DispatchTask(TextView textView, String[] textHolder, boolean[] visibleFlag, ProgressBar progressBar, TextView otherTextView) {
        this.kind = 5;
        this.second = textView;
        this.third = textHolder;
        this.fourth = visibleFlag;
        this.fifth = progressBar;
        this.first = otherTextView;
    }
}
