package host;

import android.os.Binder;

/**
 * What FrameworkHostService hands a client that binds to it.
 */
public class FrameworkBinder extends Binder {
}
