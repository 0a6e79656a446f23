/*
 * Single-method callback receiving one value; the promise classes use it as a raw type.
 */
package promise;

public interface Trigger<T> {
    void onTrigger(T result);
}
