package app.support;

/**
 * Stand-in for a part of the Play services measurement client (play-services-measurement, not
 * served): a message of the given kind for an app.tasks.Scheduler, run by its target.
 */
public class DispatchMessage {
    public final int kind;
    public Object target;

    public DispatchMessage(int kind) {
        this.kind = kind;
    }
}
