/*
 * Activity that waits for one NFC tag in reader mode and reports it through local broadcasts using
 * NFC_DETAILS_INTENT_FILTER_ACTION. onCreate schedules a timeout and enables reader mode. The
 * timeout, the reader callback and onNewIntent each try to claim isTagDiscovered, and only the
 * first claim reports. A tag yields one "posting" broadcast per NDEF record followed by
 * "finished", or "detectedNoData". The timeout yields "timeout". Static fields hold the current
 * activity, adapter and timer so cleanup and closeNfcActivity can tear them down from outside the
 * instance.
 */
package com.dortatix.framework.services.connectivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import strings.StringJoins;

import java.math.BigInteger;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import logging.MessageFormatter;

public class NfcDetector extends Activity {
    /**
     * Only one detector is tracked: a second onCreate overwrites these statics.
     */
    private static Activity nfcActivity = null;
    private static NfcAdapter nfcAdapter = null;
    private static ScheduledExecutorService mTimeoutTimer;
    /**
     * Read and set under the instance lock by both the timer and the tag path, so at most one
     * result is reported.
     */
    private boolean isTagDiscovered = false;
    private LocalBroadcastManager localBroadcastManager;
    public static final String NFC_DETAILS_INTENT_FILTER_ACTION = "nfcDetector.extra.nfcDetails";
    /**
     * Runs on the timer thread after timeoutMs; it only finishes the activity, leaving the static
     * cleanup to onDestroy.
     */
    Runnable testTimerRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (NfcDetector.this) {
                if (isTagDiscovered) {
                    return;
                }
                isTagDiscovered = true;
            }
            NfcDetector.this.localBroadcastManager.sendBroadcast(new Intent(NFC_DETAILS_INTENT_FILTER_ACTION).putExtra("status", "timeout"));
            NfcDetector.this.finish();
        }
    };
    /**
     * Reads the bytes as an unsigned number and zero-pads to two hex digits per byte, so {0x0A,
     * 0xFF} becomes "0AFF".
     */
    private static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    /**
     * Each static is nulled after release, so a second call, for example from onDestroy after a
     * tag result, finds nothing left to do.
     */
    private static void cleanup( ) {
        if (null != mTimeoutTimer && false == mTimeoutTimer.isShutdown()) {
            // Cancels a pending timeout so it cannot fire after a tag has already been reported.
            mTimeoutTimer.shutdownNow();
            mTimeoutTimer = null;
        }

        if (null != nfcActivity) {
            // Reader mode is disabled on the same activity it was enabled on. Android drops it
            // itself for a destroyed activity, where disableReaderMode throws.
            if (null != nfcAdapter && false == nfcActivity.isDestroyed()) {
                nfcAdapter.disableReaderMode(nfcActivity);
            }
            nfcAdapter = null;

            if (false == nfcActivity.isDestroyed()) {
                nfcActivity.finish();
            }
            nfcActivity = null;
        }
    }

    /**
     * Maps the record's type name format to a label; any value without a case, including
     * TNF_UNKNOWN, becomes "unknown".
     */
    private String getTnfAsString(final short tnf){
        switch (tnf) {
            case NdefRecord.TNF_ABSOLUTE_URI:
                return "absoluteUri";
            case NdefRecord.TNF_EMPTY:
                return "empty";
            case NdefRecord.TNF_EXTERNAL_TYPE:
                return "externalType";
            case NdefRecord.TNF_MIME_MEDIA:
                return "mimeMedia";
            case NdefRecord.TNF_UNCHANGED:
                return "unchanged";
            case NdefRecord.TNF_WELL_KNOWN:
                return "wellKnown";
            default:
                return "unknown";
        }
    }

    private void sendStatusNoData(){
        // The manager is set only when onCreate received an intent, so it can be null here.
        if (this.localBroadcastManager != null) {
            this.localBroadcastManager.sendBroadcast(new Intent(NFC_DETAILS_INTENT_FILTER_ACTION).putExtra("status", "detectedNoData"));
        }
    }

    private void sendTagResultAndFinish(final Tag tag){
        synchronized (this) {
            // A null tag returns without claiming the flag, so a later tag or the timeout can
            // still report.
            if (tag == null || isTagDiscovered) {
                return;
            }
            isTagDiscovered = true;
        }
        {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                try {
                    // The cached message is the one captured when the tag was discovered, so no
                    // tag I/O happens here.
                    NdefMessage ndefMessage = ndef.getCachedNdefMessage();
                    if (ndefMessage != null) {
                        NdefRecord[] records = ndefMessage.getRecords();
                        if (records != null) {
                            for (NdefRecord record : records) {
                                // Type and payload use Base64 DEFAULT, which adds line breaks, so
                                // receivers must decode them with a decoder that accepts line
                                // breaks.
                                this.localBroadcastManager.sendBroadcast(new Intent(NFC_DETAILS_INTENT_FILTER_ACTION)
                                        .putExtra("status", "posting")
                                        .putExtra("type", Base64.encodeToString(record.getType(), Base64.DEFAULT))
                                        .putExtra("typeNameField", getTnfAsString(record.getTnf()))
                                        .putExtra("payload", Base64.encodeToString(record.getPayload(), Base64.DEFAULT)));
                            }
                            this.localBroadcastManager.sendBroadcast(new Intent(NFC_DETAILS_INTENT_FILTER_ACTION).putExtra("status", "finished"));
                        } else {
                            sendStatusNoData();
                        }
                    } else {
                        sendStatusNoData();
                    }
                } catch (Exception ex) {
                    // After an exception no status is broadcast, but cleanup and finish below
                    // still run.
                    Log.e("mce", MessageFormatter.format(StringJoins.join("[NfcDetector] (sendTagResultAndFinish) Exception: ", ex)));
                }
            } else {
                sendStatusNoData();
            }

            // Runs for every claimed tag, including the no-data cases, so reader mode ends after
            // the first tag.
            cleanup();
            this.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.dortatix.frameworkhost.R.layout.activity_nfc_detector);
        Intent intent = getIntent();
        nfcActivity = this;
        if (intent != null) {
            // Defaults to 10000 ms (10 s) when the caller sets no timeoutMs extra.
            int timeoutMs = intent.getIntExtra("timeoutMs",10000);

            // The timer starts before reader mode, so on a device with no NFC manager or adapter
            // only the timeout ends the activity.
            mTimeoutTimer = Executors.newSingleThreadScheduledExecutor();
            mTimeoutTimer.schedule(testTimerRunnable, timeoutMs, TimeUnit.MILLISECONDS);

            this.localBroadcastManager =  LocalBroadcastManager.getInstance(this);
            NfcManager nfcManager = (NfcManager) getApplicationContext().getSystemService(Context.NFC_SERVICE);
            if (nfcManager != null) {
                nfcAdapter = nfcManager.getDefaultAdapter();
                if (nfcAdapter != null) {
                    Bundle extras = new Bundle();
                    extras.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5000);
                    // Reader-mode tags and onNewIntent tags both go through
                    // sendTagResultAndFinish, so both face the same single-claim check.
                    nfcAdapter.enableReaderMode(NfcDetector.this, new NfcAdapter.ReaderCallback() {
                        public void onTagDiscovered(final Tag tag) {
                            NfcDetector.handleDiscoveredTag(NfcDetector.this, tag);
                        }
                    }, (NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK), extras);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers every way the activity can end, including the timeout path, which only calls
        // finish().
        cleanup();
    }

    @Override
    public void onNewIntent(final Intent intent){
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag != null){
            sendTagResultAndFinish(tag);
        }
    }
    public static void handleDiscoveredTag(final NfcDetector instance, final Tag tag){
        instance.sendTagResultAndFinish(tag);
    }

    /**
     * Lets other code end a running detector; nothing is broadcast, and the activity is finished
     * through cleanup.
     */
    public static void closeNfcActivity(){
        if (nfcActivity != null){
            cleanup();
        }
    }

    /**
     * Returns null for an instance created without an intent, since the manager is only set in
     * that branch of onCreate.
     */
    public static LocalBroadcastManager getLocalBroadcastManager(final NfcDetector instance){
        return instance.localBroadcastManager;
    }
}
