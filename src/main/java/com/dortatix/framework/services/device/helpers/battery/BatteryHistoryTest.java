/*
 * Provides a TestObject test that streams battery history entries. Execute starts a background
 * thread that passes each element of GetHistoryAboveLollipop to the inherited Enqueue, then
 * reports "done" through EnqueueResult. GetHistoryMiliToAdd converts a relative time written after
 * a "+" into milliseconds.
 */
package com.dortatix.framework.services.device.helpers.battery;

import android.content.Context;
import android.util.Log;

import strings.StringJoins;
import com.dortatix.framework.services.device.helpers.TestObject;

import org.json.JSONArray;

import promise.Promise;

import logging.MessageFormatter;

public class BatteryHistoryTest extends TestObject {

    public BatteryHistoryTest(short testId, int testDuration,
                              Context context, Promise promise, Object... args) {
        super(testId, testDuration, context, promise, args);

    }

    /**
     * Splits the text after the first "+" on runs of non-digits and weights the numbers from the
     * right as ms, s, min, h and days. Example: "+1h02m03s004ms" gives 4, 3 * 1000, 2 * 60000 and
     * 1 * 3600000, totalling 3723004. A line without "+" is parsed whole.
     */
    static private long GetHistoryMiliToAdd(String line) {

        long retVal = 0;

        line = line.substring(line.indexOf("+") + 1);
        String parts[] = line.split("\\D+");

        int coeefH = 0;
        int coeefM = 0;
        int coeefS = 0;
        int coeefMs = 0;

        int partsLength = parts.length;
        // Walking from the end makes the last number always count as milliseconds, however many
        // units come before it. An empty or unparsable part stops the walk and keeps the sum so
        // far.
        for (int i = partsLength - 1; i >= 0; i--) {
            coeefMs = i < partsLength - 1 ? 1000 : 1;
            coeefS = i < partsLength - 2 ? 60 : 1;
            coeefM = i < partsLength - 3 ? 60 : 1;
            coeefH = i < partsLength - 4 ? 24 : 1;

            try {
                retVal += Long.parseLong(parts[i]) * coeefMs * coeefS * coeefM * coeefH;
            } catch (Exception ex) {
                Log.e("mce", MessageFormatter.format(StringJoins.join("[BatteryHistoryTest] (GetHistoryMiliToAdd) Exception: ", ex)));
                break;
            }
        }
        return retVal;
    }


    @Override
    public boolean Execute(Object... args) {
        // Runs off the caller's thread, so Execute returns true at once. Any exception ends the
        // loop silently, but "done" is still enqueued.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray message = GetHistoryAboveLollipop();
                    int i = 0;
                    for (i = 0; i < message.length(); i++) {
                        // Pauses 500 ms after every 250 entries, for example before entries 250
                        // and 500.
                        if ((i > 0) && (i % 250 == 0)) {
                            Thread.sleep(500);
                        }
                        BatteryHistoryTest.this.Enqueue(message.get(i));
                    }
                } catch (Exception ex) {
                }
                BatteryHistoryTest.this.EnqueueResult("done");
            }
        }).start();

        return true;
    }

    @Override
    public boolean APISupported() {
        return true;
    }

    /**
     * Returns a new empty array, so Execute enqueues only "done".
     */
    static public JSONArray GetHistoryAboveLollipop() {
        return new JSONArray();
    }


}
