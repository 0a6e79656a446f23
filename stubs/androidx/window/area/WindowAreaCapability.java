// Stand-in for androidx.window:window 1.2's WindowAreaCapability (not served here): an operation on a
// window area and its status.
package androidx.window.area;

public class WindowAreaCapability {
    public final Operation operation;
    public final Status status;

    public WindowAreaCapability(Operation operation, Status status) {
        this.operation = operation;
        this.status = status;
    }

    public enum Operation {
        OPERATION_TRANSFER_ACTIVITY_TO_AREA,
        OPERATION_PRESENT_ON_AREA
    }

    public enum Status {
        WINDOW_AREA_STATUS_UNKNOWN("UNKNOWN"),
        WINDOW_AREA_STATUS_UNSUPPORTED("UNSUPPORTED"),
        WINDOW_AREA_STATUS_UNAVAILABLE("UNAVAILABLE"),
        WINDOW_AREA_STATUS_AVAILABLE("AVAILABLE"),
        WINDOW_AREA_STATUS_ACTIVE("ACTIVE");

        private final String description;

        Status(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }
    }
}
