package app.tasks;

/**
 * Stand-in for a part of the Play services measurement client (play-services-measurement, not
 * served): a host that holds a scheduler.
 */
public interface ContextOwner {
    Scheduler getScheduler();
}
