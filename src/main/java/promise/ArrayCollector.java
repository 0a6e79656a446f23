/*
 * Resolve listener that Promise.all attaches to each input. It stores that input's value in its
 * slot of the shared results array and increments the shared counter under the counter's lock. The
 * collector whose increment makes the count equal the number of inputs resolves the combined
 * promise with the filled array.
 */
package promise;

public final class ArrayCollector implements Trigger {
    public final ValueHolder counter;
    public final ValueHolder holder;
    public final int index;
    public final Promise[] promises;
    public final Promise promise;

    public ArrayCollector(ValueHolder holder, int index, ValueHolder counter, Promise[] promises, Promise promise) {
        this.holder = holder;
        this.index = index;
        this.counter = counter;
        this.promises = promises;
        this.promise = promise;
    }

    @Override
    public final void onTrigger(Object arg) {
        Object[] array = (Object[]) this.holder.value;
        array[this.index] = arg;

        ValueHolder valueHolder = this.counter;
        int count;
        synchronized (valueHolder) {
            count = (Integer) valueHolder.value + 1;
            valueHolder.value = count;
        }
        if(count == promises.length) {
            promise.resolve(array);
        }
    }
}
