// Stand-in for androidx.window:window-java 1.2's WindowAreaControllerCallbackAdapter (not served
// here): hands the controller's window areas to a listener.
package androidx.window.java.area;

import androidx.core.util.Consumer;
import androidx.window.area.WindowAreaController;
import androidx.window.area.WindowAreaInfo;

import java.util.List;
import java.util.concurrent.Executor;

public class WindowAreaControllerCallbackAdapter {
    private final WindowAreaController controller;

    public WindowAreaControllerCallbackAdapter(WindowAreaController controller) {
        this.controller = controller;
    }

    public void addWindowAreaInfoListListener(Executor executor, Consumer<List<WindowAreaInfo>> listener) {
        executor.execute(() -> listener.accept(controller.getWindowAreaInfos()));
    }

    public void removeWindowAreaInfoListListener(Consumer<List<WindowAreaInfo>> listener) {
    }
}
