package com.dortatix.diagnostics;

import static org.junit.Assert.assertEquals;

import com.dortatix.mceiotraceagent.diagnostics.DiagnosticsEvents;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The session rules of the diagnostics event bus that every test screen's reports rest on. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsEventsTest {

    @Test
    public void eachSessionHearsOnlyItsOwnEventsUntilItsOwnDone() throws Exception {
        List<String> heard = new ArrayList<>();
        DiagnosticsEvents first = new DiagnosticsEvents(9001);
        DiagnosticsEvents second = new DiagnosticsEvents(9002);
        first.OnPost(event -> heard.add("first"));
        second.OnPost(event -> heard.add("second"));

        new DiagnosticsEvents(9002).Post(new JSONObject().put("action", "skip"));
        assertEquals(List.of("second"), heard);

        first.Done(new JSONObject().put("result", "pass"));
        new DiagnosticsEvents(9002).Post(new JSONObject());
        new DiagnosticsEvents(9001).Post(new JSONObject());
        assertEquals("the first session's Done leaves the second listening", List.of("second", "second"), heard);
    }
}
