/*
 * Stand-in for Android's hidden "mount" service interface (android.os.storage.IMountService),
 * gone from the platform since API 26. StorageInfo only tests for it.
 */
package mount;

import android.os.IInterface;

public interface IMountService extends IInterface {
}
