/*
 * Factory that uses its variant number to pick a qualifier class, passes a QualifiedKey of that
 * qualifier and Executor.class to the container's f, and wraps the result, cast to Executor, in a
 * new ExecutorDispatcher. The four shared constants cover variants 0 to 3, and each create call
 * builds a fresh dispatcher.
 */
package executors;

import checks.NullChecks;

import components.InstanceFactory;
import components.QualifiedKey;

import dispatchers.ExecutorDispatcher;

import com.google.firebase.messaging.v_2;

import java.util.concurrent.Executor;

import qualifiers.BackgroundQualifier;
import qualifiers.BlockingQualifier;
import qualifiers.LightweightQualifier;
import qualifiers.UiQualifier;

public final class ExecutorProvider implements InstanceFactory {
    public static final ExecutorProvider LIGHTWEIGHT = new ExecutorProvider(0);
    public static final ExecutorProvider BACKGROUND = new ExecutorProvider(1);
    public static final ExecutorProvider BLOCKING = new ExecutorProvider(2);
    public static final ExecutorProvider UI = new ExecutorProvider(3);
    /**
     * Selects the qualifier in create: 0 lightweight, 1 background, 2 blocking; any other value,
     * not just 3, falls to the UI default.
     */
    public final int variant;

    public ExecutorProvider(int variant) {
        super();
        this.variant = variant;
    }

    @Override
    public final Object create(v_2 container) {
        Object blockingExecutor;
        Object uiExecutor;
        Object backgroundExecutor;
        Object lightweightExecutor;
        int kind = this.variant;
        switch(kind) {
            case 0: {
                lightweightExecutor = container.f(new QualifiedKey(LightweightQualifier.class, Executor.class));
                // The branches differ only in their qualifier class; the checked result is cast to
                // Executor, so an entry of another type would throw ClassCastException.
                NullChecks.checkExpressionNotNull("c.get(Qualified.qualifie\u2026a, Executor::class.java))", lightweightExecutor);
                return new ExecutorDispatcher(((Executor)lightweightExecutor));
            }
            case 1: {
                backgroundExecutor = container.f(new QualifiedKey(BackgroundQualifier.class, Executor.class));
                NullChecks.checkExpressionNotNull("c.get(Qualified.qualifie\u2026a, Executor::class.java))", backgroundExecutor);
                return new ExecutorDispatcher(((Executor)backgroundExecutor));
            }
            case 2: {
                blockingExecutor = container.f(new QualifiedKey(BlockingQualifier.class, Executor.class));
                NullChecks.checkExpressionNotNull("c.get(Qualified.qualifie\u2026a, Executor::class.java))", blockingExecutor);
                return new ExecutorDispatcher(((Executor)blockingExecutor));
            }
            default: {
                uiExecutor = container.f(new QualifiedKey(UiQualifier.class, Executor.class));
                NullChecks.checkExpressionNotNull("c.get(Qualified.qualifie\u2026a, Executor::class.java))", uiExecutor);
                return new ExecutorDispatcher(((Executor)uiExecutor));
            }
        }
    }
}
