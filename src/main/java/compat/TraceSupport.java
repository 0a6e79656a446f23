package compat;

/**
 * Trace level that app.tasks.TraceTask reads before its trace section.
 */
public final class TraceSupport {
    public static int level;
}
