// Stand-in for androidx.window:window 1.2's WindowAreaController (not served here): the window areas
// (rear display) of a device. This host has no such display, so it reports no areas.
package androidx.window.area;

import android.app.Activity;
import android.os.Binder;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class WindowAreaController {
    private static final WindowAreaController INSTANCE = new WindowAreaController();

    public static WindowAreaController getOrCreate() {
        return INSTANCE;
    }

    public List<WindowAreaInfo> getWindowAreaInfos() {
        return Collections.emptyList();
    }

    public void transferActivityToWindowArea(Binder token, Activity activity, Executor executor, WindowAreaSessionCallback callback) {
        executor.execute(() -> callback.onSessionEnded(new IllegalStateException("No window area with this token")));
    }
}
