package runner;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

/**
 * Kind 25 (the only one used): runs a callable and completes the task with its result, or with
 * the exception it threw.
 */
public final class TaskRunnable implements Runnable {
    private final TaskCompletionSource<Object> task;
    private final Callable<?> callable;

    public TaskRunnable(TaskCompletionSource<Object> task, int kind, Callable<?> callable) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            this.task.setResult(this.callable.call());
        } catch (Exception exception) {
            this.task.setException(exception);
        } catch (Throwable throwable) {
            this.task.setException(new RuntimeException(throwable));
        }
    }
}
