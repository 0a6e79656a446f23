package worker;

/**
 * Host handed to the app.tasks.TraceTask constructor.
 */
public class WorkerHost {
}
