package fingerprint;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * Outlined fingerprint call: authenticates without a crypto object, callbacks on the calling thread's looper.
 */
public final class PrintSupport {

    @SuppressWarnings("deprecation")
    public static void authenticate(FingerprintManager manager, CancellationSignal signal, FingerprintManager.AuthenticationCallback callback) {
        manager.authenticate(null, signal, 0, callback, null);
    }
}
