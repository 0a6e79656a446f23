/*
 * Static helpers: two apply show-when-locked and turn-screen-on to a KeyPressActivity for
 * unlockScreen on O_MR1 and later, and one builds a DelegateLastClassLoader from a dex path and a
 * parent loader.
 */
package com.dortatix.framework.services.hid;

import dalvik.system.DelegateLastClassLoader;

public abstract class WindowFlagsHelper {

    public static DelegateLastClassLoader createDelegateLastClassLoader(ClassLoader parent, String dexPath) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    public static void noOp()
    {}

    public static void setShowWhenLockedOn(KeyPressActivity keyPressActivity) {
        keyPressActivity.setShowWhenLocked(true);
    }

    public static void setTurnScreenOnFlag(KeyPressActivity keyPressActivity) {
        keyPressActivity.setTurnScreenOn(true);
    }

}
