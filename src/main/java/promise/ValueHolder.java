/*
 * Mutable one-field box shared as a counter, flag or result slot; the no-argument constructor
 * leaves it null.
 */
package promise;

import java.io.Serializable;

public final class ValueHolder {
    public Object value;

    public ValueHolder() {
    }

    public ValueHolder(Serializable value) {
        this.value = value;
    }
}
