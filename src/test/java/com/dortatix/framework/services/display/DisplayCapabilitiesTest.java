package com.dortatix.framework.services.display;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.FlowKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
public class DisplayCapabilitiesTest {

    /** A half-opened vertical hinge, as a foldable's window backend reports it. */
    static final class Hinge implements FoldingFeature {
        public Rect getBounds() { return new Rect(500, 0, 520, 1200); }
        public boolean isSeparating() { return true; }
        public OcclusionType getOcclusionType() { return OcclusionType.FULL; }
        public Orientation getOrientation() { return Orientation.VERTICAL; }
        public State getState() { return State.HALF_OPENED; }
    }

    @After
    public void resetTracker() {
        WindowInfoTracker.reset();
    }

    @Test
    public void foldAndAreaStateComeAsEventsUntilStop() throws Exception {
        WindowInfoTracker.overrideDecorator(tracker -> activity -> FlowKt.flowOf(new WindowLayoutInfo(Collections.singletonList(new Hinge()))));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DisplayCapabilities capabilities = new DisplayCapabilities();
        Promise promise = capabilities.start(activity);
        List<Object> events = new ArrayList<>();
        promise.addLatestListener(events::add);
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject last = ((JSONObject) events.get(events.size() - 1)).getJSONObject("data");
        assertEquals("{\"state\":\"HALF_OPENED\",\"orientation\":\"VERTICAL\",\"isSeparating\":true,\"occlusion\":\"FULL\"}", last.getJSONObject("fold").toString());
        assertEquals("UNKNOWN", last.getString("rearDisplay"));

        List<Object> done = new ArrayList<>();
        promise.addResolveListener(done::add);
        capabilities.stop();
        assertEquals(1, done.size());
    }
}
