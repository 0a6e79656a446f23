package collector;

import flow.AbortFlowException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.FlowCollector;
import refs.ValueRef;

/**
 * Kind 16 (the only one used): keeps the first element a flow emits in its ValueRef, then aborts
 * the flow with itself as the owner of the abort.
 */
public final class ValueCollector implements FlowCollector<Object> {
    public final ValueRef ref;

    public ValueCollector(int kind, ValueRef ref) {
        this.ref = ref;
    }

    @Override
    public Object emit(Object value, Continuation<? super Unit> continuation) {
        this.ref.value = value;
        throw new AbortFlowException(this);
    }
}
