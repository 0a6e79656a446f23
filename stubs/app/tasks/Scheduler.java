package app.tasks;

import app.support.DispatchMessage;

/**
 * Stand-in for a part of the Play services measurement client (play-services-measurement, not
 * served): takes the messages that app.tasks.TimedDispatchTask posts.
 */
public interface Scheduler {
    void post(DispatchMessage message);
}
