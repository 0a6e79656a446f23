/*
 * Immutable record pairing a name and an enabled flag with a long timestamp, all set once by the
 * constructor.
 */
package app.tasks;

public final class StampedValue {
    public final String name;
    public final boolean enabled;
    public final long timestamp;

    public StampedValue(String name, boolean enabled, long timestamp) {
        this.name = name;
        this.enabled = enabled;
        this.timestamp = timestamp;
    }
}
