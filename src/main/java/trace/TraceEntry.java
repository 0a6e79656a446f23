package trace;

/**
 * One queued trace item of device.helpers.TraceManager: its type and its parameter.
 */
public class TraceEntry {
    public final int type;
    public final Object param;

    public TraceEntry(int type, Object param) {
        this.type = type;
        this.param = param;
    }
}
