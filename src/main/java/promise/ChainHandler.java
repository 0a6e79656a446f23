/*
 * Callback run with a resolved value that returns a Promise, which Promise.resolve ignores.
 */
package promise;

public interface ChainHandler {
    Promise onTrigger(Object result);
}
