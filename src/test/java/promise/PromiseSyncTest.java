package promise;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Waiting on a promise that another thread settles later (SyncResultSetter/SyncReleaser wake the waiter). */
public class PromiseSyncTest {

    private static Promise settleLater(boolean resolve, Object value) {
        Promise promise = new Promise();
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
            if (resolve) {
                promise.resolve(value);
            } else {
                promise.reject(value);
            }
        }).start();
        return promise;
    }

    @Test(timeout = 5000)
    public void waitForValueReturnsWhatResolvesLater() {
        assertEquals("value", settleLater(true, "value").waitForValue());
        assertEquals("failure", settleLater(false, "failure").waitForValue());
    }

    @Test(timeout = 5000)
    public void waitUntilDoneReturnsOnceRejectedLater() {
        settleLater(false, null).waitUntilDone();
    }
}
