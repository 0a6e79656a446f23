package com.dortatix.framework.services.datastore;

import static com.dortatix.framework.services.CoreServices.request;
import static org.junit.Assert.assertEquals;


import com.dortatix.framework.services.CoreServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    @Test
    public void setInsertsThenModifiesAndGetAnswersTheValue() throws Exception {
        CoreServices.launch();
        String set = "{\"namespace\":\"cart\",\"key\":\"items\",\"value\":\"%s\"}";
        assertEquals("done:inserted", request("dataStore", IPC.protocol.request.SetDBKeyValue, String.format(set, "1")));
        assertEquals("done:modified", request("dataStore", IPC.protocol.request.SetDBKeyValue, String.format(set, "2")));
        assertEquals("done:2", request("dataStore", IPC.protocol.request.GetDBKeyValue, "{\"namespace\":\"cart\",\"key\":\"items\"}"));
        // The key belongs to its namespace.
        assertEquals("error:generalError", request("dataStore", IPC.protocol.request.GetDBKeyValue, "{\"namespace\":\"wishlist\",\"key\":\"items\"}"));
    }
}
