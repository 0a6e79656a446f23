/*
 * Cancellation exception that carries one element and skips stack capture, so throwing it to stop
 * early costs little.
 */
package flow;

import java.util.concurrent.CancellationException;

public final class AbortFlowException extends CancellationException {
    public final transient Object element;

    public AbortFlowException(Object element) {
        super("Flow was aborted, no more elements needed");
        this.element = element;
    }

    @Override
    public final Throwable fillInStackTrace() {
        // No frames are captured; the trace is set to an empty array rather than left null.
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
