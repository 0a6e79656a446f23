/*
 * Stand-in for the proxy of Android's hidden "mount" service. The service is gone since API 26,
 * so no volume state comes back (null); StorageInfo then reads
 * Environment.getExternalStorageState(path).
 */
package mount;

import android.os.IBinder;

public class MountServiceProxy implements IMountService {
    public IBinder binder;

    public String getVolumeState(String mountPoint) {
        return null;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
