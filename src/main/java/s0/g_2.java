/*
 * A configuration-change consumer tied to one activity. Each time it is called, it checks the
 * SdkCore held in field e of its j_2; when that is set, it calls onLayoutChanged with the activity
 * and the value that j_2.e returns for it.
 */
package s0;

import android.app.Activity;
import android.content.res.Configuration;

import com.dortatix.sdk.SdkCore;

public final class g_2 implements D.a_2 {
    public final j_2 a;
    public final Activity b;

    public g_2(j_2 sidecarCompat, Activity activity) {
        this.a = sidecarCompat;
        this.b = activity;
    }

    @Override
    public void accept(Object newConfig) {
        Configuration configuration = (Configuration) newConfig;
        j_2 compat = a;
        SdkCore extension = compat.e;
        if (extension != null) {
            Activity currentActivity = b;
            extension.onLayoutChanged(currentActivity, compat.e(currentActivity));
        }
    }
}
