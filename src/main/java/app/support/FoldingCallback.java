package app.support;

import app.collection.SimpleMap;
import app.display.FoldMonitor;
import logging.MessageFormatter;
import app.function.Consumer;
import app.geometry.Bounds;
import app.runnables.DispatchRunnable;
import app.window.FeatureValue;
import app.window.FoldingFeatureInfo;
import app.window.WindowLayoutInfo;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * layoutJson selects the behaviour. 0 delivers a typeface result, 1 fans a result out to pending
 * font requests for the key in parseFoldingFeature, and any other value treats parseFoldingFeature
 * as a FoldMonitor.
 */
public final class FoldingCallback implements Consumer {
    public final int layoutJson;
    public final Object parseFoldingFeature;

    public FoldingCallback(int kind, Object target) {
        this.layoutJson = kind;
        this.parseFoldingFeature = target;
    }

    /**
     * Listeners are notified only when the built JSON differs from the last one sent. A null JSON
     * never notifies, and exceptions are logged rather than thrown.
     */
    public void reportFoldingFeature(FoldingFeatureInfo feature) {
        FoldMonitor foldMonitor = (FoldMonitor) this.parseFoldingFeature;
        try {
            JSONObject buildLayoutJson = buildLayoutJson(feature);
            FeatureValue state = feature.state;
            Bounds bounds = feature.bounds;
            boolean separating = feature.isSeparating();
            Bounds currentBounds = feature.bounds;
            if (currentBounds.width() != 0) {
                currentBounds.height();
            }
            if (buildLayoutJson != null && !buildLayoutJson.equals(foldMonitor.lastFoldState)) {
                foldMonitor.lastFoldState = buildLayoutJson;
                foldMonitor.capabilities.onFoldChanged(buildLayoutJson);
            }
        } catch (Exception e3) {
            Log.e("mce", MessageFormatter.format("FoldMonitor", "Error processing folding feature: " + e3.getMessage()));
        }
    }

    @Override
    public final void accept(Object obj) {
        ArrayList callbacks;
        int index = 0;
        switch (this.layoutJson) {
            case 0:
                TypefaceResult result = (TypefaceResult) obj;
                // A null result is replaced by status -3, so the callback always receives a
                // result.
                if (result == null) {
                    result = new TypefaceResult(-3);
                }
                ((TypefaceCallback) this.parseFoldingFeature).deliverResult(result);
                return;
            case 1:
                TypefaceResult fontResult = (TypefaceResult) obj;
                // The waiting list is taken out under the lock but called outside it. Only the
                // first result for a key reaches the waiters; later ones find no entry and return.
                synchronized (FontLoader.lock) {
                    SimpleMap pending = FontLoader.pendingRequests;
                    ArrayList waiting = (ArrayList) pending.get((String) this.parseFoldingFeature);
                    if (waiting == null) {
                        return;
                    }
                    pending.remove((String) this.parseFoldingFeature);
                    callbacks = waiting;
                }
                int size = callbacks.size();
                while (index < size) {
                    ((Consumer) callbacks.get(index)).accept(fontResult);
                    index++;
                }
                return;
            default:
                WindowLayoutInfo layoutInfo = (WindowLayoutInfo) obj;
                FoldMonitor foldMonitor = (FoldMonitor) this.parseFoldingFeature;
                // Layout updates are dropped until the monitor has started, and they are handled
                // on the UI thread.
                if (foldMonitor.started) {
                    try {
                        foldMonitor.activity.runOnUiThread(new DispatchRunnable(this, 11, layoutInfo));
                        return;
                    } catch (Exception e3) {
                        Log.e("mce", MessageFormatter.format("FoldMonitor", "Error processing layout info: " + e3.getMessage()));
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Width greater than height means HORIZONTAL, otherwise VERTICAL, so a square is VERTICAL.
     * Occlusion is FULL only when both sides are nonzero, so a 0x1200 bounds gives VERTICAL and
     * NONE. Any failure returns null.
     */
    public static JSONObject buildLayoutJson(FoldingFeatureInfo feature) {
        try {
            JSONObject put = new JSONObject().put("state", feature.state.description);
            Bounds bounds = feature.bounds;
            return put.put("orientation", (bounds.width() > bounds.height() ? FeatureValue.HORIZONTAL : FeatureValue.VERTICAL).description).put("isSeparating", feature.isSeparating()).put("occlusion", (bounds.width() != 0 && bounds.height() != 0 ? FeatureValue.FULL : FeatureValue.NONE).description);
        } catch (Exception unused) {
            return null;
        }
    }
}
