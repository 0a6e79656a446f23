package taskkit;

import java.util.concurrent.Executor;

/**
 * Executors for task listeners: IMMEDIATE runs on the calling thread, MAIN_THREAD on the main looper.
 */
public final class TaskExecutors {
    public static final Executor IMMEDIATE = Runnable::run;
    public static final Executor MAIN_THREAD = com.google.android.gms.tasks.TaskExecutors.MAIN_THREAD;
}
