/*
 * Chain handler that resolves its stored promise with the incoming value and returns that same
 * promise.
 */
package promise;

public final class ChainResolver implements ChainHandler {
    public final Promise promise;

    public ChainResolver(Promise promise) {
        this.promise = promise;
    }

    @Override
    public final Promise onTrigger(Object result) {
        Promise promise = this.promise;
        promise.resolve(result);
        return promise;
    }
}
