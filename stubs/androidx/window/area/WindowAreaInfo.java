// Stand-in for androidx.window:window 1.2's WindowAreaInfo (not served here): one window area and its
// capabilities.
package androidx.window.area;

import android.os.Binder;

import java.util.Map;

public class WindowAreaInfo {
    public static final String TYPE_REAR_FACING = "REAR FACING";

    public final String type;
    public final Binder token;
    private final Map<WindowAreaCapability.Operation, WindowAreaCapability> capabilities;

    public WindowAreaInfo(String type, Binder token, Map<WindowAreaCapability.Operation, WindowAreaCapability> capabilities) {
        this.type = type;
        this.token = token;
        this.capabilities = capabilities;
    }

    public WindowAreaCapability getCapability(WindowAreaCapability.Operation operation) {
        return capabilities.get(operation);
    }
}
