package app.support;

/**
 * Stand-in for a part of the Play services measurement client (play-services-measurement, not
 * served) that the obfuscator merged into the app's packages: the owner of an
 * app.tasks.TimedDispatchTask, whose host gives the scheduler.
 */
public class DispatchSource {
    public Object host;
}
