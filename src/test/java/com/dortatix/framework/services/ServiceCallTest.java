package com.dortatix.framework.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortatix.framework.kernel.IServiceRegisterHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import promise.Promise;

/** Service.call: the request runs the mapped method on the service's threads and the reply settles the call. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCallTest {

    public static class EchoService extends Service {
        @Override
        public void setServiceName() {
            mServiceName = "echo";
        }

        @Override
        public void setServiceMethodsMap() {
            mServiceMethodsMap.put(1, "repeat");
            mNativeMethodParamNames.put("repeat", new String[]{"text", "times"});
            mNativeMethodParamTypes.put("repeat", new Class[]{String.class, int.class});
        }

        public Promise repeat(String text, int times) {
            return times < 0 ? Promise.ofString("negative") : Promise.ofObject(text.repeat(times));
        }
    }

    private static Object settle(Promise promise) throws Exception {
        Object[] result = new Object[1];
        promise.addResolveListener(value -> result[0] = "done " + value);
        promise.addRejectListener(value -> result[0] = "error " + value);
        for (long end = System.currentTimeMillis() + 5000; result[0] == null && System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void callRunsTheMappedMethodAndRepliesDoneOrError() throws Exception {
        Map<String, Service> registered = new HashMap<>();
        EchoService service = new EchoService();
        settle(service.initialize((IServiceRegisterHandler) registered::put));
        assertEquals(service, registered.get("echo"));

        assertEquals("done {\"serviceResponse\":\"abab\"}", settle(service.call(1, new JSONObject().put("text", "ab").put("times", 2).toString())));
        assertEquals("error {\"serviceResponse\":\"negative\"}", settle(service.call(1, "{\"text\":\"ab\",\"times\":-1}")));
        assertEquals("error {\"serviceResponse\":\"\"}", settle(service.call(7, "{}")));
    }
}
