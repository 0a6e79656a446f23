package com.dortatix.framework.kernel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import promise.Promise;

/** The boot chain runs to its last name, past blocklisted names and names without a class in the build. */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @AfterClass
    public static void forgetTheApp() {
        com.dortatix.AppHarness.reset();
    }

    @Test
    public void bootReachesTheLastNameAndStartsTheRouter() throws Exception {
        Promise boot = ServiceManager.initialize(RuntimeEnvironment.getApplication());
        for (long end = System.currentTimeMillis() + 20000; boot.resolvedValues.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse("the chain resolved", boot.resolvedValues.isEmpty());
        assertTrue(ServiceManager.getServiceMap().containsKey("jarvisRouter"));
        assertFalse(ServiceManager.getServiceMap().containsKey("keystore"));
    }
}
