package refs;

/**
 * A mutable holder of one value, shared between a collector and the code that waits for it
 * (kind 0, the only one used).
 */
public final class ValueRef {
    public Object value;

    public ValueRef(int kind) {
    }
}
