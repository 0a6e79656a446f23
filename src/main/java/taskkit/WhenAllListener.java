package taskkit;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

/**
 * Counts the ends of a number of tasks; when all have ended it completes the combined task: with
 * an ExecutionException if any failed, a CancellationException if any was canceled, else null.
 */
public final class WhenAllListener implements OnSuccessListener<Object>, OnFailureListener, OnCanceledListener {
    private final int total;
    private final TaskCompletionSource<Object> allDone;
    private int succeeded;
    private int failed;
    private int canceled;
    private Exception failure;

    public WhenAllListener(int total, TaskCompletionSource<Object> allDone) {
        this.total = total;
        this.allDone = allDone;
    }

    @Override
    public synchronized void onSuccess(Object result) {
        this.succeeded++;
        this.completeIfAllEnded();
    }

    @Override
    public synchronized void onFailure(Exception exception) {
        this.failed++;
        this.failure = exception;
        this.completeIfAllEnded();
    }

    @Override
    public synchronized void onCanceled() {
        this.canceled++;
        this.completeIfAllEnded();
    }

    private void completeIfAllEnded() {
        if (this.succeeded + this.failed + this.canceled != this.total) {
            return;
        }
        if (this.failure != null) {
            this.allDone.setException(new ExecutionException(this.failed + " out of " + this.total + " underlying tasks failed", this.failure));
        } else if (this.canceled > 0) {
            this.allDone.setException(new CancellationException(this.canceled + " out of " + this.total + " underlying tasks were canceled"));
        } else {
            this.allDone.setResult(null);
        }
    }
}
